/*
 * Links the contact screens to the remote contact service and keeps a local contact table in step
 * with what the server returns. Each public method builds an RxJava chain whose results reach the
 * contact view, or the optional delete and upload views, on the Android main thread. Writes to the
 * local table are followed by notifyChange so that observers of the table can re-read it.
 * queryFromDb and queryById read that table back on the io scheduler, and queryFromDb sorts the
 * list by pinyin first.
 */
package com.lanvaza.presenter;

import com.lanvaza.client.TodayNetworkException;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.request.CreateContactRequest;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.client.service.UploadAvatarApi;
import com.lanvaza.data.ContactDataHelper;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.LogUtil;
import com.lanvaza.view.IContactView;
import com.lanvaza.view.IDeleteView;
import com.lanvaza.view.IUploadView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactPresenter extends BasePresenter {

  public static final String TAG = "ContactPresenter";

  /**
   * No-op default, so every method can call view without a null check when the constructor is
   * given null.
   */
  private IContactView view = new IContactView() {
    @Override
    public void showMessage(int msgId) {

    }

    @Override
    public void showProgressDialog(boolean show) {

    }

    @Override
    public void showContacts(List<Contact> contactList) {

    }

    @Override
    public void closeView() {

    }

    @Override
    public void showAddInfoDialog(String dest) {

    }

    @Override
    public void showCreateSuccessInfo(Contact contact) {

    }

    @Override public void showImportInfo(List<Contact> contacts) {
    }
  };

  /**
   * Optional and may stay null; every use checks for null first.
   */
  private IDeleteView deleteView;

  /**
   * Optional and may stay null; uploadAvatar checks it before passing on the URL.
   */
  private IUploadView uploadView;

  private TodayApi todayApi;

  private UploadAvatarApi uploadApi;

  private ContactDataHelper dataHelper = new ContactDataHelper(MainApp.CONTEXT);

  public ContactPresenter(IContactView view) {
    if (view != null) {
      this.view = view;
    }
    todayApi = TodayRestClient.getInstance().provideTodayApi();
    uploadApi = TodayRestClient.getInstance().provideUploadApi();
  }

  public void setDeleteView(IDeleteView view) {
    deleteView = view;
  }

  public void setUploadView(IUploadView view) {
    uploadView = view;
  }

  /**
   * Replaces the whole local table with the server list. deleteAll runs before bulkInsert so that
   * contacts removed on the server also disappear locally, and notifyChange fires once after both
   * steps.
   */
  public void fetchFromRemote() {
    todayApi.getAllContacts()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(contacts -> {
          dataHelper.deleteAll();
          dataHelper.bulkInsert(contacts);
          dataHelper.notifyChange();
        }, e -> {
          // A failed fetch leaves the local table, and the list shown from it, as it was.
        });
  }

  public void updateContact(Contact contact) {
    view.showProgressDialog(true);
    todayApi.updateContact(contact._id, contact)
        .map(newContact -> {
          dataHelper.update(newContact);
          dataHelper.notifyChange();
          return newContact;
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(newContact -> {
          ArrayList<Contact> contactList = new ArrayList<>();
          contactList.add(newContact);
          // Writes the same contact a second time on the io scheduler and triggers another
          // notifyChange once that write ends.
          updateToDb(newContact);
          view.showContacts(contactList);
          view.showProgressDialog(false);
          view.closeView();
        }, e -> {
          view.showProgressDialog(false);
          view.showMessage(R.string.msg_error);
        });
  }

  public void deleteContact(String id) {
    // The progress dialog is shown and hidden only when a delete view has been set.
    if (deleteView != null) deleteView.showProgressDialog(true);
    todayApi.deleteContact(id)
        .map(response -> {
          // The local row is removed using the server's response object, not the id passed in.
          dataHelper.delete(response);
          dataHelper.notifyChange();
          return response;
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          if (deleteView != null) {
            deleteView.showProgressDialog(false);
            deleteView.closeView();
          }
        }, e -> {
          if (deleteView != null) {
            deleteView.showProgressDialog(false);
            deleteView.showMessage(R.string.msg_error);
          }
        });
  }

  public void queryFromDb() {
    Observable<List<Contact>> allContactsObservable = Observable.create(new Observable.OnSubscribe<List<Contact>>() {
      @Override
      public void call(Subscriber<? super List<Contact>> subscriber) {
        // If the query or the sort throws, the error is only logged and neither onNext nor
        // onCompleted is sent, so the view keeps the list it already shows.
        try {
          List<Contact> allContacts = dataHelper.queryAll();
          sortContacts(allContacts);//根据拼音字母进行排序
          subscriber.onNext(allContacts);
          subscriber.onCompleted();
        } catch (Exception e) {
          LogUtil.e(TAG, "from db error", e);
        }
      }
    });
    // This subscribe has no error handler; the block above never calls onError.
    allContactsObservable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(contacts -> view.showContacts(contacts));
  }

  public void queryById(String contactId) {
    Observable<Contact> contactObservable = Observable.create(new Observable.OnSubscribe<Contact>() {
      @Override
      public void call(Subscriber<? super Contact> subscriber) {
        try {
          Contact contact = dataHelper.query(contactId);
          // Emits a single value without onCompleted; any exception goes to the empty error
          // handler below, so nothing is shown.
          subscriber.onNext(contact);
        } catch (Exception e) {
          subscriber.onError(e);
        }
      }
    });
    contactObservable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(contact -> {
          ArrayList<Contact> contactList = new ArrayList<>();
          contactList.add(contact);
          view.showContacts(contactList);
        }, e -> {
        });
  }

  public void findContact(String sendText, boolean isEmail) {
    view.showProgressDialog(true);
    Observable<Contact> contactObservable = null;
    if (isEmail) {
      contactObservable = todayApi.queryByEmail(sendText);
    } else {
      contactObservable = todayApi.queryByTel(sendText);
    }
    contactObservable.observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> view.showCreateSuccessInfo(response), e -> {
          if (e instanceof TodayNetworkException && ((TodayNetworkException) e).getErrorCode() == 404) {
            view.showAddInfoDialog(sendText);
          } else {
            view.showMessage(R.string.msg_error);
            LogUtil.e(TAG, "findContact error", e);
          }
        });
  }

  public void createContact(Contact contact) {
    view.showProgressDialog(true);
    CreateContactRequest request = new CreateContactRequest();
    // The request carries one contact. The server answers with a list: an empty list counts as
    // failure, otherwise only its first element is shown.
    request.contacts.add(contact);
    todayApi.createContact(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          if (response.isEmpty()) {
            view.showMessage(R.string.msg_error);
          } else {
            insertContactToDb(response);
            view.showCreateSuccessInfo(response.get(0));
          }
        }, e -> {
          view.showMessage(R.string.msg_error);
          LogUtil.e(TAG, "create fail", e);
        });
  }

  public void importLocalContacts(final ArrayList<String> contactIDList) {
    // A null list returns at once, before the progress dialog is shown.
    if (contactIDList == null) return;
    view.showProgressDialog(true);
    Observable<List<LocalContact>> observable = Observable.create(new Observable.OnSubscribe<List<LocalContact>>() {
      @Override
      public void call(Subscriber<? super List<LocalContact>> subscriber) {
        try {
          List<LocalContact> localContactSet = dataHelper.queryLocalContactsByIds(contactIDList);
          // Duplicates are dropped before the create request is built, so each surviving local
          // entry is sent once.
          removeRepetition(localContactSet);
          subscriber.onNext(localContactSet);
        } catch (Exception e) {
          subscriber.onError(e);
        }
      }
    });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(localContacts -> {
          CreateContactRequest request = new CreateContactRequest();
          for (LocalContact local : localContacts) {
            request.contacts.add(Contact.fromLocalContact(local));
          }
          // The create request starts only after the local read has finished, from inside its
          // main-thread subscriber.
          todayApi.createContact(request)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(contacts -> {
                if (contacts.isEmpty()) {
                  view.showMessage(R.string.msg_error);
                } else {
                  insertContactToDb(contacts);
                  view.showImportInfo(contacts);
                }
              }, e -> {
                view.showMessage(R.string.msg_error);
                LogUtil.e(TAG, "import fail", e);
              });
        }, e -> view.showMessage(R.string.msg_error));
  }

  public void uploadAndUpdateAvatar(String path, final Contact contact) {
    view.showProgressDialog(true);
    uploadApi.uploadAvatar(new TypedFile("image/*", new File(path)))
        .map(uploadData -> {
          // Mutates the caller's contact, then runs the synchronous update inside map so that its
          // result becomes the emitted item; a failure in either step reaches the handler that
          // only hides the progress dialog.
          contact.photo = uploadData.downloadUrl;
          return todayApi.updateContactSync(contact._id, contact);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(newContact -> {
          updateToDb(newContact);
          ArrayList<Contact> contactList = new ArrayList<>();
          contactList.add(newContact);
          view.showContacts(contactList);
          view.showProgressDialog(false);
        }, e -> view.showProgressDialog(false));
  }

  public void uploadAvatar(String path) {
    view.showProgressDialog(true);
    // Only uploads the file and hands the URL to the upload view; no contact or table row changes.
    uploadApi.uploadAvatar(new TypedFile("image/*", new File(path)))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(uploadData -> {
          if (uploadView != null) uploadView.showNewUrl(uploadData.downloadUrl);
          view.showProgressDialog(false);
        }, e -> view.showProgressDialog(false));
  }

  private void insertContactToDb(List<Contact> contacts) {
    // subscribeOn applies to the whole chain, so the existence check and the inserts both run on
    // io. Contacts whose _id is already stored are skipped, map returns null because the item is
    // unused, and notifyChange runs once in onCompleted, which an error would prevent.
    Observable.from(contacts).filter(contact -> dataHelper.query(contact._id) == null).map(contact -> {
      dataHelper.insert(contact);
      return null;
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
    }, e -> {
    }, () -> dataHelper.notifyChange());
  }

  private void updateToDb(Contact contact) {
    // The update runs on io and notifyChange follows on the main thread; failures are ignored.
    Observable.just(contact).map(c -> {
      dataHelper.update(c);
      return null;
    }).subscribeOn(Schedulers.io()).
        observeOn(AndroidSchedulers.mainThread()).subscribe(o -> dataHelper.notifyChange(), e -> {
    });
  }

  /**
   * 根据拼音字母排序
   */
  private void sortContacts(List<Contact> contacts) {
    // A US Collator is created for each comparison and compares the trimmed pinyin strings, so "
    // li" sorts the same as "li" and comes before "wang".
    Collections.sort(contacts, (lhs, rhs) -> {
      Collator collator = Collator.getInstance(Locale.US);
      String s1 = lhs.getPinYin().trim();
      String s2 = rhs.getPinYin().trim();
      return collator.compare(s1, s2);
    });
  }

  /**
   * 本地通讯录去重
   */
  public static void removeRepetition(List<LocalContact> localContactSet) {
    // The key is the name, else the email, else the phone. A later entry with the same key
    // replaces the earlier one, so two entries named "Ann" with different phones leave only the
    // second. Entries with all three fields null are dropped.
    Map<String, LocalContact> localContactMap = new HashMap<>();
    for (LocalContact localContact : localContactSet) {
      if (localContact.name != null) {
        localContactMap.put(localContact.name, localContact);
      } else if (localContact.email != null) {
        localContactMap.put(localContact.email, localContact);
      } else if (localContact.phone != null){
        localContactMap.put(localContact.phone, localContact);
      }
    }
    // The list is refilled in place from the map, so callers see the deduplicated list, in HashMap
    // order rather than input order.
    localContactSet.clear();
    localContactSet.addAll(localContactMap.values());
  }

}
