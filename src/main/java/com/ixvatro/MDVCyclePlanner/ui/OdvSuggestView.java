/*
 * Lets the user pick an Odv for a purpose, either by typing a name or by choosing from stored
 * history. Every text change goes through OdvTextWatcher: empty text shows history, and other text
 * schedules requestMatches 600 ms later while cancelling the pending one, so only a typing pause
 * reaches OdvSuggestHelper. Matches come back through onOdvSuggestNewMatch and are added to the
 * list only while the input still equals the text they were found for. Tapping an OdvView row
 * hands the purpose and its Odv to the OdvSelectionListener, and onComingToFront prefills the
 * input from the global value for that purpose.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

public class OdvSuggestView extends OverlayView implements OdvSuggestHelper.OdvSuggestListener, View.OnClickListener {
	private EditText odvInput;
    private ImageView clearInput;
	private ListView odvList;
    private TextView listLabel;
    private OdvListAdapter odvListAdapter;
	private Runnable requestMatches = null;
	private OdvTextWatcher odvTextWatcher;
	private OdvSelectionListener listener = null;
    private View root;
    private Button backButton;

	/**
	 * Built during field initialisation, with this view as its listener, so it exists before init
	 * runs.
	 */
	OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);

	/**
	 * onComingToFront prefills only for "origin", "destination" and "via"; any other purpose
	 * leaves the input as it is.
	 */
	private String purpose = "origin";
	
	public OdvSuggestView(Context context) {
		super(context);
		init(R.layout.odv_suggest_view);
	}

	public OdvSuggestView(Context context, int layoutResId) {
		super(context);
		init(layoutResId);
	}

	public OdvSuggestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_suggest_view);
	}

	public OdvSuggestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_suggest_view);
	}

	public String getLabel() {
		return getContext().getString(R.string.overlay_odv_suggest);
	}

	public OdvSuggestView.OdvSelectionListener getListener() {
		return listener;
	}
	
	public String getPurpose() {
		return purpose;
	}
	
	private void init(int layoutResId) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(li.inflate(layoutResId, null));
		
        root = findViewById(R.id.root);
        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(OdvSuggestView.this);
            }
        });
		odvInput = (EditText)findViewById(R.id.odv_box);
		odvTextWatcher = new OdvTextWatcher();
		// The watcher is attached before requestMatches is built below. Text changes in between
		// see a null runnable, and the watcher then schedules nothing.
		odvInput.addTextChangedListener(odvTextWatcher);
        clearInput = (ImageView)findViewById(R.id.clear_odv_input);
        clearInput.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // Clearing the text also fires the watcher, whose empty-text path shows history as
                // well.
                odvInput.setText("");
                showHistory();
            }
        });

        listLabel = (TextView)findViewById(R.id.odv_list_label);
		odvListAdapter = new OdvListAdapter(getContext());
		odvListAdapter.setViewOnClickListener(this);
		
		odvList = (ListView)findViewById(R.id.odv_list);
		odvList.setAdapter(odvListAdapter);
		// Returning false lets the list still scroll and handle taps after the keyboard is closed.
		odvList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				closeSoftKeyboard();
				return false;
			}
		});



		// Reads the input when it runs, not when it was scheduled, so the request uses the text as
		// it stands after the pause.
		requestMatches = new Runnable() {
			@Override
			public void run() {
				odvListAdapter.clear();
                listLabel.setText(ContextProvider.getInstance().getContext().getResources().getString(R.string.odv_suggest_matches));

				odvListAdapter.setSortOder(AppConfig.getInstance().OdvSuggest_SortedBy);
                odvSuggest.requestMatches(odvInput.getText().toString());
			}
		};

		odvInput.performClick();
	}

	@Override
	public void onClick(View view) {
		// Only OdvView rows count, and the keyboard is closed only when a listener received the
		// selection.
		if (view instanceof OdvView) {
			OdvView odvView = (OdvView)view;
			Odv odv = odvView.getOdv();
			if (this.listener != null) {
				listener.onOdvSelected(getPurpose(), odv);
				closeSoftKeyboard();
			}
		}
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
		
		Odv curvalue = null;
		
		// purpose holds a single string, so at most one of the three lookups below matches.
		if (purpose.equals("origin")) {
			curvalue = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		} else if (purpose.equals("destination")) {
			curvalue = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		}
		
		if (purpose.equals("via")) {
			curvalue = (Odv)GlobalDataManager.getInstance().getGlobalValue("Via");
		}
		
		// Prefilling the input fires OdvTextWatcher and queues a match request for the current
		// name. The showHistory call below cancels it, then clears the list and fills it with the
		// stored history.
		if (curvalue != null) odvInput.setText(curvalue.getFullName());
		
		odvInput.requestFocus();
        showHistory();
		openSoftKeyboard();
	}
	
	@Override
	public void onGoingInBackground() {
		// Leaving the front closes the keyboard that onComingToFront opened.
		super.onGoingInBackground();
		closeSoftKeyboard();
	}
	
	@Override
	public void onOdvSuggestError(String input, String errormsg) {
		
	}

	@Override
	public void onOdvSuggestFinished() {
		
	}

	@Override
	public void onOdvSuggestNewMatch(String input, final Odv odv) {
		// Results for stale input are dropped: if the user typed "Ma" and then "Main", matches
		// still arriving for "Ma" are not added.
		if (odvInput.getText().toString().equals(input)) {
			UI.post(new Runnable() {
                @Override
                public void run() {
                    odvListAdapter.add(odv);
                }
            });
		}
	}

	public void setListener(OdvSuggestView.OdvSelectionListener listener) {
		this.listener = listener;
	}
	
	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public interface OdvSelectionListener {
		public void onOdvSelected(String purpose, Odv odv);
	}
	
	// Watches for user-input and reacts on it.
	public class OdvTextWatcher implements TextWatcher {
        /**
         * A Handler made with no Looper argument binds to the thread that builds it, here the one
         * running init, and runs the delayed requests there.
         */
        Handler requester = new Handler();

        @Override
        public void afterTextChanged(Editable s) {
            // prevent too many requests to the server
            if (odvInput.getText().toString().length() == 0) {
                showHistory();
            } else if (OdvSuggestView.this.requestMatches != null) {
                requester.removeCallbacks(OdvSuggestView.this.requestMatches);
                // Example: keystrokes at 0, 200 and 500 ms each cancel the previous post, so only
                // one request runs, at 1100 ms.
                requester.postDelayed(OdvSuggestView.this.requestMatches, 600);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }


    protected void showHistory() {
        // A match request still waiting for the typing pause would replace the history.
        odvTextWatcher.requester.removeCallbacks(requestMatches);
        odvListAdapter.clear();
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance().getLastOdvs();

        // History keeps its stored order, while typed matches use the configured sort set in
        // requestMatches.
        odvListAdapter.setSortOder("SERVER_ORDER");
        for (Odv loop : lastOdvs) {
            // Icons are recomputed from the type each time, replacing any icon the stored Odv had.
            loop.setIcon(ImageHelper.getBitmap(getContext(), loop.getType()));
            odvListAdapter.add(loop);
        }
        listLabel.setText(ContextProvider.getInstance().getContext().getResources().getText(R.string.odv_suggest_history));
    }
}
