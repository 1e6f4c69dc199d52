/*
 * Lets the user type or choose a location and returns it as a string. The activity serves as the
 * view for a presenter. On creation it asks for the current address and the recent locations, and
 * as the user types it asks for suggestions. The presenter answers through the interface
 * callbacks, which all fill one shared adapter. Choosing a row or confirming typed text saves the
 * location, puts it in EXTRA_LOCATION and finishes with RESULT_OK; otherwise the preset
 * RESULT_CANCELED stands.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.data.model.Location;
import com.lanvaza.presenter.LocationPresenter;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.SuggestedLocationListAdapter;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.ILocationView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AddLocationActivity extends SwipeActionBarActivity implements ILocationView {
    @InjectView(R.id.et_input_location)
    EditText etLocation;
    @InjectView(R.id.label_recent_location)
    View tvRecentLocation;
    @InjectView(R.id.lv_suggested_locations)
    ListView lvSuggestedLocations;
    @InjectView(R.id.progressbar)
    View progressbar;
    private LocationPresenter presenter;

    private SuggestedLocationListAdapter suggestionAdapter;
    public static final String EXTRA_LOCATION="EXTRA_LOCATION";

    /**
     * This holds the last non-blank address from onCurrentLocationFetched; a blank report leaves
     * the earlier value in place.
     */
    private String currentAddress;
    // the row onGetSuggestedLocations put first for the current address
    private Location currentAddressRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        ButterKnife.inject(this);
        setToolbar();

        presenter = new LocationPresenter(this);
        initWidgets();

        presenter.getCurrentLocation();
        presenter.showRecentLocation();
        // The result is set early so that leaving without a choice returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStop() {
        // Location fetching stops whenever the screen leaves the foreground. It is not restarted
        // on return, because getCurrentLocation is only called from onCreate.
        presenter.stopGettingLocation();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String txtLocation = etLocation.getText().toString();
            // Blank or whitespace-only text is rejected with a toast and the screen stays open.
            // Either way, the menu event is consumed.
            if(StringUtil.isNotBlank(txtLocation)) {
                presenter.saveLocation(etLocation.getText().toString());
                Intent data = new Intent();
                data.putExtra(EXTRA_LOCATION,txtLocation);
                setResult(RESULT_OK,data);
                finish();
            }else{
                Toast.makeText(this, R.string.msg_pls_input_location,Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void initWidgets() {
        etLocation.addTextChangedListener(textWatcher);

        suggestionAdapter = new SuggestedLocationListAdapter(this);
        lvSuggestedLocations.setAdapter(suggestionAdapter);
        lvSuggestedLocations.setOnItemClickListener((parent, view, position, id) -> {
            String txtLocation ;

            // the first row is the current address when onGetSuggestedLocations put it there
            if(position==0&&suggestionAdapter.getItem(0)==currentAddressRow&&
                    tvRecentLocation.getVisibility()==View.GONE){
                txtLocation = currentAddress;
            }else{
                Location location = suggestionAdapter.getItem(position);
                txtLocation = location.name;
            }
            // The watcher is removed before setText, so filling in the chosen text does not start
            // another suggestion query while the activity finishes.
            etLocation.removeTextChangedListener(textWatcher);
            etLocation.setText(txtLocation);

            etLocation.setSelection(etLocation.getText().length());
            hideKeyboard(etLocation);
            Intent data = new Intent();
            data.putExtra(EXTRA_LOCATION, txtLocation);
            setResult(RESULT_OK, data);
            presenter.saveLocation(txtLocation);
            finish();
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text asks for suggestions for that text, and clearing the field switches
            // back to recent locations.
            if (s.length() > 0) {
                presenter.getSuggestions(etLocation.getText().toString());
            } else if (s.length() == 0) {
                presenter.showRecentLocation();
            }
        }
    };

    @Override
    public void showMessage(int msgId) {
    }

    @Override
    public void onCurrentLocationFetched(String address) {
        if(StringUtil.isNotBlank(address)) {
            currentAddress = address;
        }


    }

    @Override
    public void onGetSuggestedLocations(List<Location> locationList) {
        // When an address is known, a new current-address row is inserted at index 0 of the list
        // passed in. An empty result with no address leaves the adapter's previous rows in place.
        if(StringUtil.isNotBlank(currentAddress)) {
            currentAddressRow = new Location(getString(R.string.current_location), currentAddress);
            locationList.add(0, currentAddressRow);
        }
        if(!locationList.isEmpty()) {
            suggestionAdapter.replaceAll(locationList);
        }
        tvRecentLocation.setVisibility(View.GONE);
    }

    @Override
    public void showRecentLocations(Collection<Location> locations) {
        // The visible label marks the list as recent locations, and the item click handler checks
        // this. The collection is copied into a list for replaceAll.
        tvRecentLocation.setVisibility(View.VISIBLE);
        List<Location> tmpList = new ArrayList<>();
        tmpList.addAll(locations);
        suggestionAdapter.replaceAll(tmpList);
    }




    @Override
    public void showProgressDialog(boolean show) {
        // The spinner shows only while loading with an empty list, so it never covers existing
        // rows. For example, show=true with 3 rows keeps it hidden.
        progressbar.setVisibility(suggestionAdapter.getCount() == 0 && show ? View.VISIBLE : View.GONE);
    }

}
