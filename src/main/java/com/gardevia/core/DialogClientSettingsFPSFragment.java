/*
 * Binds seek bars for HUD elements 10 and 11 (position x/y and scale x/y) to values the activity
 * reads from and writes to its native side. onCreateView inflates the layout, loads the current
 * values into the bars, then attaches one shared listener to all of them. A progress change
 * re-sends every bar's value. While a bar is dragged the rest of the mParentView tree is faded
 * out, and on release it is restored and the activity saves its settings. Bars are looked up by
 * resource name at run time, and any that are not found are skipped.
 */
package com.gardevia.core;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.jalnozo.devtech.NvEventQueueActivity;

import java.util.HashMap;

public class DialogClientSettingsFPSFragment extends Fragment implements ISaveableFragment {
	private NvEventQueueActivity mContext = null;
	private View mRootView = null;
	/**
	 * Cleared by getValues while it sets progress from code, so the listener does not echo those
	 * values back to native.
	 */
	private boolean bChangeAllowed = true;
	private SeekBar.OnSeekBarChangeListener mListenerSeekBars;
	/**
	 * Root of the tree hidden while a bar is dragged, supplied through setRoot. The hide and
	 * restore walks start here.
	 */
	private ViewGroup mParentView = null;


	/**
	 * Maps each hidden ViewGroup to its background from before the drag. It is rebuilt at every
	 * drag start and read on release.
	 */
	private HashMap<ViewGroup, Drawable> mOldDrawables;

	public static DialogClientSettingsFPSFragment createInstance(String tag)
	{
		DialogClientSettingsFPSFragment dialog = new DialogClientSettingsFPSFragment();
		return dialog;
	}
	/**
	 * Returns this so the call can be chained onto createInstance.
	 */
	public DialogClientSettingsFPSFragment setRoot(ViewGroup root){
		mParentView = root;
		return this;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.dialog_settings_fps, container, false);
		mContext = (NvEventQueueActivity) getActivity();
		// Values are loaded before the listeners are attached, and bChangeAllowed also suppresses
		// native writes during loading.
		getValues();
		setSeekBarListeners();

		return mRootView;

	}

	// Hides every element except the dragged seek bar, remembering group backgrounds so they can be restored.
	private void makeAllElementsInvisible(ViewGroup parent, View seekBar, boolean root) {
		if(root) {
			mOldDrawables = new HashMap<>();
			mOldDrawables.put(parent, parent.getBackground());
			// ColorDrawable(0) has zero alpha, so the group's background becomes transparent.
			parent.setBackground(new ColorDrawable(0));
		}
		if (parent == null) return;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				ViewGroup childGroup = (ViewGroup) child;
				makeAllElementsInvisible(childGroup, seekBar, false);
				// Only group backgrounds change. Groups keep their alpha, so the dragged bar's
				// ancestors stay visible and only the bar shows.
				mOldDrawables.put(childGroup, childGroup.getBackground());
				child.setBackground(new ColorDrawable(0));
			} else {
				// Non-group views other than the dragged bar get alpha 0 but keep their layout
				// space.
				if (child != seekBar)
					child.setAlpha(0.0f);
			}
		}
	}
	private void makeAllElementsVisible(ViewGroup parent, View seekBar, boolean root) {
		if(root) {
			// Backgrounds are restored once, from the top-level call only. Recursive calls pass
			// false and just reset alpha.
			for(ViewGroup onegroup: mOldDrawables.keySet()){
				onegroup.setBackground(mOldDrawables.get(onegroup));
			}
		}

		if (parent == null) return;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				makeAllElementsVisible((ViewGroup) child, seekBar, false);
			} else {
				// Alpha is forced back to 1, so a view that was partly transparent before the drag
				// comes back fully opaque.
				if (child != seekBar)
					child.setAlpha(1.0f);
			}
		}
	}

	private void setSeekBarListeners() {

		mListenerSeekBars = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for progress set from code as well, since fromUser is not checked, so this
				// flag is the only filter.
				if(bChangeAllowed){
					passValuesToNative();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				makeAllElementsInvisible(mParentView, seekBar, true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				makeAllElementsVisible(mParentView, seekBar, true);
				// Settings are saved once, when the drag ends, not on every step.
				mContext.onSettingsWindowSave();
			}
		};
		// Only indices 10 and 11 are handled, giving IDs such as hud_element_pos_x_10 and
		// hud_element_pos_y_11.
		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_pos_x_"+i;
			String idNameY= "hud_element_pos_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			if(seekBarX != null)
				seekBarX.setOnSeekBarChangeListener(mListenerSeekBars);
			if(seekBarY != null)
				seekBarY.setOnSeekBarChangeListener(mListenerSeekBars);
		}
		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_scale_x_"+i;
			String idNameY= "hud_element_scale_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			if(seekBarX != null)
				seekBarX.setOnSeekBarChangeListener(mListenerSeekBars);
			if(seekBarY != null)
				seekBarY.setOnSeekBarChangeListener(mListenerSeekBars);
		}
	}
	@Override
	public void getValues()
	{
		bChangeAllowed = false;

		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_pos_x_"+i;
			String idNameY= "hud_element_pos_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			// The returned array holds x at index 0 and y at index 1. A value of -1 is replaced by
			// 1 before being shown.
			int [] values = mContext.safeGetNativeHudElementPosition(i);
			if(values[0]==-1) values[0]=1;
			if(values[1]==-1) values[1]=1;
			if(seekBarX != null)
				seekBarX.setProgress(values[0]);	
			if(seekBarY != null)
				seekBarY.setProgress(values[1]);
		}
		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_scale_x_"+i;
			String idNameY= "hud_element_scale_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			int [] values = mContext.safeGetNativeHudElementScale(i);
			if(values[0]==-1) values[0]=1;
			if(values[1]==-1) values[1]=1;
			if(seekBarX != null)
				if(values[0]!=-1) seekBarX.setProgress(values[0]);
			if(seekBarY != null)
				if(values[1]!=-1) seekBarY.setProgress(values[1]);
		}

		bChangeAllowed = true;
	}
	public void passValuesToNative() {
		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_pos_x_"+i;
			String idNameY= "hud_element_pos_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			// A bar that is not found is sent as -1 for that axis. For example, a missing y bar
			// for element 10 sends (10, x, -1).
			int x, y;
			if(seekBarX != null) 
				x =  seekBarX.getProgress();
			else 
				x =  -1;
			if(seekBarY != null) 
				y =  seekBarY.getProgress();
			else 
				y =  -1;

			// Each element is written as a full x/y pair, so both axes are re-sent even when only
			// one bar moved.
			mContext.safeSetNativeHudElementPosition(i, x, y);
		}
		for(int i = 10; i < 12; i++) {
			String idNameX= "hud_element_scale_x_"+i;
			String idNameY= "hud_element_scale_y_"+i;
			int idX = mContext.getResources().getIdentifier(idNameX,"id",mContext.getPackageName());
			int idY = mContext.getResources().getIdentifier(idNameY,"id",mContext.getPackageName());
			SeekBar seekBarX = mRootView.findViewById(idX);
			SeekBar seekBarY = mRootView.findViewById(idY);
			int x, y;
			if(seekBarX != null)
				x =  seekBarX.getProgress();
			else 
				x =  -1;
			if(seekBarY != null)
				y =  seekBarY.getProgress();
			else 
				y =  -1;

			mContext.safeSetNativeHudElementScale(i, x, y);
		}


	}
	/**
	 * Does nothing, because values are pushed live through passValuesToNative and saved on drag
	 * release.
	 */
	@Override
	public void save() {
	}
}
