/*
 * Lets the user choose how a flight list is sorted: one of five fields plus ascending or
 * descending, packed into one int, mSort, which is read from and written to the app preferences
 * through Util. onCreate settles mDirection, taking it from saved state first, then the launching
 * intent, else 2. onResume reloads mSort, builds the layout and attaches shared click listeners to
 * every radio button and its row; onPause detaches them. Clicks rewrite mSort and redraw the
 * buttons. Only the Sort button saves mSort and returns RESULT_OK; Cancel returns RESULT_CANCELED
 * without saving.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class SortFIDS extends Activity {
    
    /**
     * Set to this activity in onCreate; readPreferences and writePreferences pass it to Util, so
     * neither can run before onCreate.
     */
    private Context mCtx = null;

    /**
     * Packed choice: bits 0-30 hold the field index 0 to 4, and bit 31 set means descending. Null
     * until readPreferences runs in onResume; clickField, clickDirection and updateChecked unbox
     * it, so they rely on that load.
     */
    private Integer mSort = null;
    /**
     * In onResume, 0 selects the arrival wording (from, scheduled and updated arrival) and any
     * other value selects the departure wording. Survives recreation under the "direction" key.
     */
    private Integer mDirection = null;
    /**
     * The radio fields are filled in onResume and cleared in onPause; updateChecked dereferences
     * all seven, so it only works between those two calls.
     */
    private RadioButton mRadioSortFlight = null;
    private RadioButton mRadioSortFromTo = null;
    private RadioButton mRadioSortSched = null;
    private RadioButton mRadioSortUpdated = null;
    private RadioButton mRadioSortStatus = null;
    private RadioButton mRadioSortAsc = null;
    private RadioButton mRadioSortDesc = null;
    private TextView mTextSortFromTo = null;
    private TextView mTextSortSched = null;
    private TextView mTextSortUpdated = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCtx = this;

        // A restored value wins over the intent. Bundle.getInt yields 0 for an absent key, but
        // onSaveInstanceState writes the key whenever mDirection is non-null.
        if( savedInstanceState!=null ) {
            mDirection = savedInstanceState.getInt("direction");
        }        

        Bundle extras = getIntent().getExtras();

        // First launch: default 2, which gives departure wording, unless the intent carries
        // "direction".
        if( mDirection == null ) {
            mDirection = 2;
            if( extras != null ) {
                if( extras.containsKey("direction") ) {
                    mDirection = extras.getInt("direction");
                }
            }
        }
        // Android requires window features to be requested before a content view is set; the
        // layout is only set later, in onResume, so this call comes in time.
        requestWindowFeature( Window.FEATURE_NO_TITLE );        
    }

    /**
     * Each field listener passes an index that must match the cases in updateChecked: 0 flight, 1
     * from/to, 2 scheduled, 3 updated, 4 status. One listener object serves both the radio button
     * and its row.
     */
    View.OnClickListener flightClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickField( 0 );
        }
    };
    View.OnClickListener fromToClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickField( 1 );
        }
    };
    View.OnClickListener schedClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickField( 2 );
        }
    };
    View.OnClickListener updatedClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickField( 3 );
        }
    };
    View.OnClickListener statusClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickField( 4 );
        }
    };
    /**
     * The direction listeners pass bit 31 itself: 0 for ascending, Integer.MIN_VALUE (0x80000000)
     * for descending, so clickDirection can OR it in directly.
     */
    View.OnClickListener ascendingClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickDirection( 0 );
        }
    };
    View.OnClickListener descendingClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            clickDirection( Integer.MIN_VALUE );
        }       
    };

    // The high bit of mSort holds the direction, the low bits hold the field
    void clickField( int clicked ) {
        // Keeps only the direction bit, then ORs in the new field. Example: 0x80000002
        // (descending, scheduled) with clicked 4 becomes 0x80000000, then 0x80000004, which is
        // descending by status.
        mSort =  mSort & 0x80000000;
        mSort = mSort | clicked;
        updateChecked();
    }
    void clickDirection( int clicked ) {
        // Keeps only the field bits, then ORs in the new direction. Example: 0x80000004 with
        // clicked 0 becomes 0x00000004, which is ascending by status.
        mSort =  mSort & 0x7fffffff;
        mSort = mSort | clicked;
        updateChecked();
    }
    
    protected void onResume() {
        super.onResume();
        
        // mSort must be loaded before updateChecked runs at the end of this method. A choice that
        // was not saved with the Sort button is replaced here by the stored one.
        readPreferences();
        
        // The layout is inflated again on every resume, so all view references and listeners are
        // looked up and attached afresh after onPause released them.
        setContentView( R.layout.sort_fids );
        mTextSortFromTo = (TextView) this.findViewById( R.id.text_sortfromto );
        mTextSortSched = (TextView) this.findViewById( R.id.text_sortsched );
        mTextSortUpdated = (TextView) this.findViewById( R.id.text_sortupdated );
        
        mRadioSortFlight = (RadioButton) this.findViewById( R.id.radio_sortflight );
        mRadioSortFlight.setOnClickListener(flightClickListener);
        mRadioSortFromTo = (RadioButton) this.findViewById( R.id.radio_sortfromto );
        mRadioSortFromTo.setOnClickListener(fromToClickListener);
        mRadioSortSched = (RadioButton) this.findViewById( R.id.radio_sortsched );
        mRadioSortSched.setOnClickListener(schedClickListener);        
        mRadioSortUpdated = (RadioButton) this.findViewById( R.id.radio_sortupdated );
        mRadioSortUpdated.setOnClickListener(updatedClickListener);
        mRadioSortStatus = (RadioButton) this.findViewById( R.id.radio_sortstatus );
        mRadioSortStatus.setOnClickListener(statusClickListener);

        mRadioSortAsc = (RadioButton) this.findViewById( R.id.radio_sortasc );
        mRadioSortAsc.setOnClickListener( ascendingClickListener );
        mRadioSortDesc = (RadioButton) this.findViewById( R.id.radio_sortdesc );
        mRadioSortDesc.setOnClickListener( descendingClickListener );

        if( mDirection == 0 ) {
            mTextSortFromTo.setText(getString(R.string.from));
            mTextSortSched.setText(getString(R.string.scheduledarrival));
            mTextSortUpdated.setText(getString(R.string.updatedarrival));
        }
        else {
            mTextSortFromTo.setText(getString(R.string.to));
            mTextSortSched.setText(getString(R.string.scheduleddeparture));
            mTextSortUpdated.setText(getString(R.string.updateddeparture));
        }

        // Whole rows are clickable, not only the radio buttons
        View sort_flight = this.findViewById( R.id.sort_flight );
        sort_flight.setOnClickListener( flightClickListener );
        View sort_fromto = this.findViewById( R.id.sort_fromto );
        sort_fromto.setOnClickListener( fromToClickListener );
        View sort_sched = this.findViewById( R.id.sort_sched );
        sort_sched.setOnClickListener( schedClickListener );
        View sort_updated = this.findViewById( R.id.sort_updated );
        sort_updated.setOnClickListener( updatedClickListener );
        View sort_status = this.findViewById( R.id.sort_status );
        sort_status.setOnClickListener( statusClickListener );
        View sort_asc = this.findViewById( R.id.sortorder_asc );
        sort_asc.setOnClickListener( ascendingClickListener );
        View sort_desc = this.findViewById( R.id.sortorder_desc );
        sort_desc.setOnClickListener( descendingClickListener );

        Button filterButton = (Button) findViewById(R.id.sort);
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setResult must come before finish to reach the caller; mSort is written to the
                // preferences before the activity closes.
                SortFIDS.this.setResult( RESULT_OK );
                writePreferences();                
                SortFIDS.this.finish();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves the stored preference unchanged.
                SortFIDS.this.setResult( RESULT_CANCELED );
                SortFIDS.this.finish();
            }
        });
        updateChecked();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each radio field is unhooked and nulled; onResume looks them up again from a newly
        // inflated layout.
        if( mRadioSortFlight != null ) {
            mRadioSortFlight.setOnClickListener( null );
            mRadioSortFlight = null;
        }
        if( mRadioSortFromTo != null ) {
            mRadioSortFromTo.setOnClickListener( null );
            mRadioSortFromTo = null;
        }
        if( mRadioSortSched != null ) {
            mRadioSortSched.setOnClickListener( null );
            mRadioSortSched = null;
        }
        if( mRadioSortUpdated != null ) {
            mRadioSortUpdated.setOnClickListener( null );
            mRadioSortUpdated = null;
        }
        if( mRadioSortStatus != null ) {
            mRadioSortStatus.setOnClickListener( null );
            mRadioSortStatus = null;
        }
        if( mRadioSortAsc != null ) {
            mRadioSortAsc.setOnClickListener( null );
            mRadioSortAsc = null;
        }
        if( mRadioSortDesc != null ) {
            mRadioSortDesc.setOnClickListener( null );
            mRadioSortDesc = null;
        }

        // The row views are not kept in fields, so they are found again by id to clear their
        // listeners.
        View sort_flight = this.findViewById( R.id.sort_flight );
        if( sort_flight != null ) {
            sort_flight.setOnClickListener( null );
        }
        View sort_fromto = this.findViewById( R.id.sort_fromto );
        if( sort_fromto != null ) {
            sort_fromto.setOnClickListener( null );
        }
        View sort_sched = this.findViewById( R.id.sort_sched );
        if( sort_sched != null ) {
            sort_sched.setOnClickListener( null );
        }
        View sort_updated = this.findViewById( R.id.sort_updated );
        if( sort_updated != null ) {
            sort_updated.setOnClickListener( null );
        }
        View sort_status = this.findViewById( R.id.sort_status );
        if( sort_status != null ) {
            sort_status.setOnClickListener( null );
        }
        View sort_asc = this.findViewById( R.id.sortorder_asc );
        if( sort_asc != null ) {
            sort_asc.setOnClickListener( null );
        }
        View sort_desc = this.findViewById( R.id.sortorder_desc );
        if( sort_desc != null ) {
            sort_desc.setOnClickListener( null );
        }

        Button filterButton = (Button) findViewById(R.id.sort);
        if( filterButton != null ) {
            filterButton.setOnClickListener( null );
        }
        Button cancelButton = (Button) findViewById(R.id.cancel);
        if( cancelButton != null ) {
            cancelButton.setOnClickListener( null );
        }
        
    }

    
    void updateChecked() {
        // All five field buttons are unchecked first, so at most one ends up checked. A field
        // index outside 0-4 leaves none checked.
        mRadioSortFlight.setChecked(false);
        mRadioSortFromTo.setChecked(false);
        mRadioSortUpdated.setChecked(false);
        mRadioSortSched.setChecked(false);
        mRadioSortStatus.setChecked(false);
        
        switch( mSort & 0x7fffffff ) {
        case 0:
            mRadioSortFlight.setChecked(true);
            break;
        case 1:
            mRadioSortFromTo.setChecked(true);
            break;
        case 2:
            mRadioSortSched.setChecked(true);
            break;
        case 3:
            mRadioSortUpdated.setChecked(true);
            break;
        case 4:
            mRadioSortStatus.setChecked(true);
            break;
        default:
            break;
        }

        mRadioSortAsc.setChecked( false );
        mRadioSortDesc.setChecked( false );
        
        // Masking with 0x80000000 leaves only 0 or Integer.MIN_VALUE, the two values the direction
        // listeners supply.
        switch( mSort & 0x80000000 ) {
        case 0:
            mRadioSortAsc.setChecked( true );
            break;
        case Integer.MIN_VALUE:
            mRadioSortDesc.setChecked( true );
            break;
        default:
            break;
        }
        
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Only mDirection goes into the bundle. mSort is read back from the preferences here and
        // again in onResume.
        if( mDirection != null ) {
            outState.putInt("direction", mDirection);
        }
        readPreferences();
    }

    private void readPreferences() {
        Util.FVPreferences prefs = Util.readPreferences( mCtx );
        mSort = prefs.mSortFIDS;
    }
    
    private void writePreferences() { 
        // Only mSortFIDS is set on a new FVPreferences before it is passed to
        // Util.writePreferences.
        Util.FVPreferences prefs = new Util.FVPreferences();
        prefs.mSortFIDS = mSort;        

        Util.writePreferences( mCtx, prefs );
    }
}
