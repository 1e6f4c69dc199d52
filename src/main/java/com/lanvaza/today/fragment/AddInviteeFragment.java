/*
 * Lets the user build a list of invitees as chips in a recipient field and returns that list to
 * the hosting activity. Chips come from taps on the recent or all-contacts pager lists, from
 * contacts picked in AddLocalContactsActivity, or from email or phone text typed by hand. Contacts
 * passed in through newInstance count as already involved and cannot be chipped again. The two
 * list adapters are told which destinations are chosen through addDest and removeDest, and list
 * taps, chip removal and delete key presses keep that in step with the chips.
 * InviteRecentPresenter, started in initWidgets, delivers contacts through the IInviteRecentView
 * callbacks, and addSelectedContacts turns the chips into Contact objects set as the activity
 * result.
 */
package com.lanvaza.today.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanvaza.client.model.Contact;
import com.lanvaza.data.ContactDataHelper;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.presenter.InviteRecentPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddLocalContactsActivity;
import com.lanvaza.today.adapter.ContactsAdapter;
import com.lanvaza.today.adapter.RecentInviteeAdapter;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.IInviteRecentView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddInviteeFragment extends Fragment implements IInviteRecentView {

    public final static String TAG = AddInviteeFragment.class.getSimpleName();

    /**
     * Serves as the Bundle argument key for contacts already invited and also as the result Intent
     * extra key under which the chosen invitees are returned.
     */
    public final static String EXTRA_INVITEES = "extra_invitees";

    @InjectView(R.id.recipientEditTextView)
    RecipientEditTextView recipientEditTextView;
    @InjectView(R.id.progressbar)
    View progressBar;

    @InjectView(R.id.indicator_recent)
    View indicatorRecent;
    @InjectView(R.id.indicator_all)
    View indicatorAll;
    @InjectView(R.id.viewpager)
    ViewPager viewpager;

    /**
     * These are the lists hosted by the two pager pages. Index 0 of pagerViews is the recent page
     * and index 1 the all-contacts page, and onItemClickListener and onClick rely on that order.
     */
    ListView lvRecentContacts;
    ListView lvAllContacts;
    List<View> pagerViews = new ArrayList<>();

    private RecentInviteeAdapter recentAdapter;
    private ContactsAdapter contactsAdapter;

    /**
     * invitees collects the contacts that addSelectedContacts returns to the caller.
     * involvedInvitees holds the contacts passed in through the arguments, which checkDuplicate
     * treats as taken and the adapters show as joined.
     */
    private ArrayList<Contact> invitees = new ArrayList<>();
    private ArrayList<Contact> involvedInvitees = new ArrayList<>();

    private InviteRecentPresenter presenter;

    private ContactDataHelper contactDataHelper;

    /**
     * Both lists share this listener, so it picks the list from the current pager page, because
     * position alone does not say which adapter it indexes. A destination that is neither involved
     * nor chipped is added as a chip and marked in both adapters. One that is already chipped is
     * unchipped and unmarked, so a second tap toggles it off. A destination that is only among
     * involvedInvitees passes checkDuplicate but fails checkIsAdded, so tapping it does nothing.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, final int position, long id) {
            LogUtil.d(TAG, recipientEditTextView.getText().toString());
            hideKeyboard(recipientEditTextView);
            ListView currentListView;
            if (viewpager.getCurrentItem() == 0) {
                currentListView = lvRecentContacts;
            } else {
                currentListView = lvAllContacts;
            }
            final Contact invitee = (Contact) currentListView.getAdapter().getItem(position);
            final String dest = invitee.getDestination();
            final String name = invitee.getDisplayName();

            if (!checkDuplicate(dest)) {

                // Without a photo URL a letter avatar is built at once. Otherwise the image loads
                // asynchronously, so the chip appears later, while the adapters are marked right
                // away below.
                if (StringUtil.isBlank(invitee.photo)) {
                    recipientEditTextView.append(dest);
                    submitDefaultAvatarItem(invitee);
                } else {
                    MainApp.IMAGE_LOADER.loadImage(invitee.photo, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The photo is scaled to 200x200, center-cropped to a square and
                            // encoded as PNG, so the chip gets a square avatar.
                            loadedImage = ImageUtil.resizeBitmap(loadedImage, 200, 200);
                            byte[] photoBytes = bitmapToByteArray(ImageUtil.cropCenterSquare(loadedImage));

                            recipientEditTextView.append(dest);
                            recipientEditTextView.submitItem(name, dest, null, photoBytes);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            recipientEditTextView.append(dest);
                            recipientEditTextView.submitItem(name, dest);
                        }
                    });
                }
                contactsAdapter.addDest(dest);
                recentAdapter.addDest(dest);

            } else {
                if (checkIsAdded(dest)) {
                    removeChip(dest);
                    contactsAdapter.removeDest(dest);
                    recentAdapter.removeDest(dest);
                }
            }
        }
    };

    /**
     * Stores the already-involved invitees as a Serializable argument so that onCreate can read
     * them back, including after the fragment is recreated.
     */
    public static AddInviteeFragment newInstance(ArrayList<Contact> invitees) {
        AddInviteeFragment fragment = new AddInviteeFragment();
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_INVITEES, invitees);
        fragment.setArguments(data);
        return fragment;
    }

    public AddInviteeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        contactDataHelper = new ContactDataHelper(getActivity());
        // The fragment must be created through newInstance, because without arguments
        // getArguments() returns null and this call throws. A null or empty list leaves
        // involvedInvitees empty.
        ArrayList<Contact> involved = (ArrayList<Contact>) getArguments().getSerializable(AddInviteeFragment.EXTRA_INVITEES);
        if (involved != null && !involved.isEmpty()) {
            involvedInvitees.addAll(involved);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recent_contacts, container,
                false);
        // Injection must come before initWidgets, which uses the injected recipient field, pager
        // and indicators.
        ButterKnife.inject(this, view);

        //Init contacts viewpager
        View recentView = inflater.inflate(R.layout.pager_recent_contacts, null);
        lvRecentContacts = (ListView) recentView.findViewById(R.id.recent_contacts);
        pagerViews.add(recentView);
        // Tapping the recent page's label hides the keyboard and opens the local-contacts picker
        // with request code 0, whose result onActivityResult handles.
        recentView.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(recipientEditTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                startActivityForResult(new Intent(getActivity(), AddLocalContactsActivity.class), 0);
            }
        });

        View allView = inflater.inflate(R.layout.pager_all_contacts, null);
        lvAllContacts = (ListView) allView.findViewById(R.id.all_contacts);
        pagerViews.add(allView);

        // This runs after both pages are inflated because initWidgets sets listeners on
        // lvRecentContacts and lvAllContacts.
        initWidgets();
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_contact_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu add item takes the same path as the add button in the layout.
        if (item.getItemId() == R.id.menu_add) {
            hideKeyboard(recipientEditTextView);
            addSelectedContacts();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null id list is handled. requestCode is not checked, so any
        // result that carries the picker's extra is treated the same way.
        if (resultCode == Activity.RESULT_OK) {
            final ArrayList<String> ids = data.getStringArrayListExtra(AddLocalContactsActivity.EXTRA_SELECTED_IDS);
            if (ids != null) {
                // The contact query runs on an IO thread and the chips are added on the main
                // thread. If the query throws, the exception is swallowed, nothing is emitted and
                // no chips are added.
                Observable.create(new Observable.OnSubscribe<List<LocalContact>>() {
                    @Override
                    public void call(Subscriber<? super List<LocalContact>> subscriber) {
                        try {
                            subscriber.onNext(contactDataHelper.queryLocalContactsByIds(ids));
                        } catch (Exception ignored) {
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe
                        (new Action1<List<LocalContact>>() {
                            @Override
                            public void call(List<LocalContact> contacts) {
                                final int length = contacts.size();
                                for (int i = 0; i < length; i++) {
                                    LocalContact localContact = contacts.get(i);
                                    Contact invitee = Contact.fromLocalContact(localContact);
                                    // Destinations that are already involved or already chipped
                                    // are skipped, so picking the same contact again adds no
                                    // second chip.
                                    if (checkDuplicate(invitee.getDestination())) {
                                        continue;
                                    } else {
                                        // A local thumbnail URI is handed to the chip directly;
                                        // without one a letter avatar is generated.
                                        if (localContact.thumbnail == null) {
                                            recipientEditTextView.append(invitee.getDestination());
                                            submitDefaultAvatarItem(invitee);
                                        } else {
                                            recipientEditTextView.append(invitee.getDestination());
                                            recipientEditTextView.submitItem(invitee.getDisplayName(),
                                                    invitee.getDestination(), Uri.parse(localContact.thumbnail));
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * One click handler serves all the bound views and dispatches by view id. Tab taps set the
     * indicators and the page directly, and onPageSelected repeats the same indicator update for
     * swipes.
     */
    @OnClick({R.id.layout_contacts, R.id.add, R.id.back, R.id.tab_recent, R.id.tab_all})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                hideKeyboard(recipientEditTextView);
                addSelectedContacts();
                break;
            case R.id.layout_contacts:
                hideKeyboard(recipientEditTextView);
                startActivityForResult(new Intent(getActivity(), AddLocalContactsActivity.class), 0);
                break;
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.tab_recent:
                indicatorAll.setVisibility(View.INVISIBLE);
                indicatorRecent.setVisibility(View.VISIBLE);
                viewpager.setCurrentItem(0, true);
                break;
            case R.id.tab_all:
                indicatorRecent.setVisibility(View.INVISIBLE);
                indicatorAll.setVisibility(View.VISIBLE);
                viewpager.setCurrentItem(1, true);
                break;
        }
    }

    private void initWidgets() {
        // When the chip field removes a chip, its destination is unmarked in both adapters so that
        // the list rows match the remaining chips.
        recipientEditTextView.setChipRemoveListener(new RecipientEditTextView.OnRemoveChipListener() {
            @Override
            public void onChipRemove(DrawableRecipientChip chip) {
                String dest = chip.getEntry().getDestination();
                recentAdapter.removeDest(dest);
                contactsAdapter.removeDest(dest);
            }
        });
        recipientEditTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // Rfc822Tokenizer separates entries at commas. The splits on ", " elsewhere compare the
        // number of segments against the number of chips to detect typed text.
        recipientEditTextView.setTokenizer(new Rfc822Tokenizer());
        recipientEditTextView.setAdapter(new BaseRecipientAdapter(getActivity()));
        recipientEditTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String[] snippets = recipientEditTextView.getText().toString().split(", ");
                    if (snippets.length == recipientEditTextView.getRecipients().length) {
                        DrawableRecipientChip chip = recipientEditTextView.getRecipients()[snippets.length - 1];
                        recentAdapter.removeDest(chip.getEntry().getDestination());
                        contactsAdapter.removeDest(chip.getEntry().getDestination());
                    }
                }
                return false;
            }
        });
        // Accepts only email addresses or global phone numbers. fixText returns an empty string,
        // so any entry the view finds invalid is replaced by nothing.
        recipientEditTextView.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                return StringUtil.isEmail(text.toString()) || PhoneNumberUtils.isGlobalPhoneNumber(text.toString());
            }

            @Override
            public CharSequence fixText(CharSequence text) {
                return "";
            }
        });

        viewpager.setAdapter(new ContactsViewPagerAdapter());

        // The adapters start empty and are attached to their lists only when the presenter
        // delivers data, in showRecentContacts and showAllContacts.
        recentAdapter = new RecentInviteeAdapter(getActivity(), new ArrayList<Contact>());
        contactsAdapter = new ContactsAdapter(getActivity(), new ArrayList<Contact>());

        lvRecentContacts.setOnItemClickListener(onItemClickListener);
        lvAllContacts.setOnItemClickListener(onItemClickListener);

        // The presenter reports back through IInviteRecentView. The recent adapter must exist
        // before this request, because showRecentContacts fills it.
        presenter = new InviteRecentPresenter(this);

        presenter.getRecentContacts();

        viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    indicatorRecent.setVisibility(View.VISIBLE);
                    indicatorAll.setVisibility(View.INVISIBLE);
                } else {
                    indicatorRecent.setVisibility(View.INVISIBLE);
                    indicatorAll.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the result from the chip field and finishes the activity. If there are more ", "
     * segments than chips, the last segment is taken as a typed entry and kept if it parses as a
     * phone number (checked first) or an email. Each chip becomes a Contact with its display name
     * and an email or phone destination. Chips that match neither are dropped, and destinations
     * already collected are skipped. For example, one chip plus typed "5551234" yields a phone
     * contact followed by the chip's contact.
     */
    private void addSelectedContacts() {
        String[] snippets = recipientEditTextView.getText().toString().split(", ");
        //the user typed an email address or phone number manually
        if (snippets.length > recipientEditTextView.getRecipients().length) {
            String lastSnippet = snippets[snippets.length - 1];
            if (PhoneNumberUtils.isGlobalPhoneNumber(lastSnippet)) {
                Contact invitee = new Contact();
                invitee.tels.add(lastSnippet);
                invitees.add(invitee);
            } else if (StringUtil.isEmail(lastSnippet)) {
                Contact invitee = new Contact();
                invitee.emails.add(lastSnippet);
                invitees.add(invitee);
            }
        }

        for (int i = 0, len = recipientEditTextView.getRecipients().length; i < len; i++) {
            DrawableRecipientChip chip = recipientEditTextView.getRecipients()[i];
            Contact invitee = new Contact();
            invitee.fn = chip.getEntry().getDisplayName();
            String destination = chip.getEntry().getDestination();
            if (StringUtil.isEmail(destination)) {
                invitee.emails.add(destination);
            } else if (PhoneNumberUtils.isGlobalPhoneNumber(destination)) {
                invitee.tels.add(destination);
            } else {
                continue;
            }

            boolean contains = false;
            for (Contact temp : invitees) {
                if (temp.getDestination().equals(invitee.getDestination())) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                invitees.add(invitee);
            }
        }
        // Copies photos from matching recent contacts onto the collected invitees before they are
        // returned.
        if (recentAdapter != null) {
            addAvatarForTbUser(invitees, recentAdapter.getInvitees());
        }

        // When nothing was collected, the activity finishes without calling setResult here, so the
        // caller gets whatever result was set before.
        if (!invitees.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_INVITEES, invitees);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        getActivity().finish();
    }

    /**
     * Keeps only ASCII digits, so "+1 (555) 12-34" gives "15551234", and an empty input gives an
     * empty string.
     */
    private String parseNumber(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = number.length(); i < len; i++) {
            char ch = number.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();

    }

    /**
     * This presenter callback adds to the recent adapter, marks the involved invitees as joined
     * and only now attaches the adapter to its list.
     */
    @Override
    public void showRecentContacts(List<Contact> recentContacts) {
        progressBar.setVisibility(View.INVISIBLE);
        recentAdapter.addAll(recentContacts);
        recentAdapter.setJoinedInvitees(involvedInvitees);
        lvRecentContacts.setAdapter(recentAdapter);
    }

    /**
     * Replaces the all-contacts data, whereas showRecentContacts adds to what the adapter already
     * holds.
     */
    @Override
    public void showAllContacts(List<Contact> allContacts) {
        contactsAdapter.replaceAll(allContacts);
        contactsAdapter.setJoinedInvitees(involvedInvitees);
        lvAllContacts.setAdapter(contactsAdapter);
    }

    /**
     * On failure only the progress bar is hidden, and the recent list gets no adapter.
     */
    @Override
    public void getRecentContactsFailed() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Returns true if dest belongs to an involved invitee or to a current chip. Both checks use
     * exact string equality, so "555-1234" and "5551234" count as different destinations.
     */
    private boolean checkDuplicate(String dest) {
        for (int i = 0, len = involvedInvitees.size(); i < len; i++) {
            Contact invitee = involvedInvitees.get(i);
            if (dest.equals(invitee.getDestination())) {
                return true;
            }
        }

        for (int i = 0, len = recipientEditTextView.getRecipients().length; i < len; i++) {
            RecipientEntry entry = recipientEditTextView.getRecipients()[i].getEntry();
            if (entry.getDestination().equals(dest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is the check against involved invitees alone, the first half of checkDuplicate.
     */
    private boolean checkIsInvolved(String dest) {
        for (int i = 0, len = involvedInvitees.size(); i < len; i++) {
            Contact invitee = involvedInvitees.get(i);
            if (dest.equals(invitee.getDestination())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is the check against chips alone, the second half of checkDuplicate. The item click
     * listener uses it to decide whether a duplicate can be toggled off.
     */
    private boolean checkIsAdded(String dest) {
        for (int i = 0, len = recipientEditTextView.getRecipients().length; i < len; i++) {
            RecipientEntry entry = recipientEditTextView.getRecipients()[i].getEntry();
            if (entry.getDestination().equals(dest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first chip whose destination equals dest, or null if there is none.
     */
    private DrawableRecipientChip getRecipientChip(String dest) {
        for (int i = 0, len = recipientEditTextView.getRecipients().length; i < len; i++) {
            RecipientEntry entry = recipientEditTextView.getRecipients()[i].getEntry();
            if (entry.getDestination().equals(dest)) {
                return recipientEditTextView.getRecipients()[i];
            }
        }
        return null;
    }

    /**
     * Deletes the chip's span and one character past its end, so that what directly follows the
     * chip in the text goes too. The item click listener calls this only after checkIsAdded has
     * found the chip.
     */
    private void removeChip(String dest) {
        Spannable spannable = recipientEditTextView.getText();
        DrawableRecipientChip chip = getRecipientChip(dest);
        int start = spannable.getSpanStart(chip);
        int end = spannable.getSpanEnd(chip);
        recipientEditTextView.getText().delete(start, end + 1);
    }

    /**
     * For each invitee, copies the photo of the first contact in the second list with an equal
     * destination. Invitees with no match keep their photo unchanged.
     */
    private void addAvatarForTbUser(List<Contact> inviteeList, List<Contact> tbUsers) {
        for (int i = 0, len = inviteeList.size(); i < len; i++) {
            Contact invitee = inviteeList.get(i);
            for (int j = 0, len2 = tbUsers.size(); j < len2; j++) {
                Contact tbUser = tbUsers.get(j);
                if (invitee.getDestination().equals(tbUser.getDestination())) {
                    invitee.photo = tbUser.photo;
                    break;
                }
            }
        }
    }

    /**
     * Serves the two prebuilt page views. isViewFromObject compares identity because
     * instantiateItem returns the view itself as the page key.
     */
    class ContactsViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pagerViews.get(position));
            return pagerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pagerViews.get(position));
        }

    }

    /**
     * Draws the upper-cased first character of the display name on a round avatar in the default
     * color, renders it at 50dp, encodes it as JPEG and submits it as the chip's photo. An empty
     * display name makes substring throw.
     */
    private void submitDefaultAvatarItem(Contact invitee) {
        final String initial = invitee.getDisplayName().substring(0, 1).toUpperCase();
        final int defaultColor = getResources().getColor(R.color.default_avatar_color);
        Drawable drawable = TextDrawable.builder().buildRound(initial, defaultColor);
        int defaultSize = DensityUtil.dip2px(getActivity(), 50.0F);
        Bitmap bitmap = ImageUtil.drawableToBitmap(drawable, defaultSize, defaultSize);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] avatarBytes = stream.toByteArray();
        recipientEditTextView.submitItem(invitee.getDisplayName(),
                invitee.getDestination(), null, avatarBytes);
    }

    /**
     * Reads the stream to its end in 16384-byte chunks, then closes it and returns all bytes read.
     */
    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        is.close();
        return buffer.toByteArray();
    }

    /**
     * Encodes the bitmap as PNG, a lossless format for which the quality argument of 100 has no
     * effect.
     */
    private byte[] bitmapToByteArray(final Bitmap bmp) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
