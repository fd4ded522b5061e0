/*
 * Inflates the no-data layout and, while the fragment is running, cycles a highlight across its
 * three ImageViews. Every 801 ms (an 800 ms offset plus a 1 ms duration) all three views are
 * hidden, the view whose timer just ended is shown, and a new timer starts on the next view in the
 * order iv1, iv2, iv3, then back to iv1. onStart begins the chain and onDestroy cancels whatever
 * is pending.
 */
package com.velveria.tdlink.ws.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velveria.tdlink.ws.R;

public class NoDataFragment extends Fragment {

	public static final String TAG = "NoDataFragment";

	protected ImageView mImageView1;

	protected ImageView mImageView2;

	protected ImageView mImageView3;

	protected ImageView mAnimImageView;

	public NoDataFragment() {
	}
	
	public static NoDataFragment newInstance() {
		return new NoDataFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.no_data, container, false);
		
		findViews(view);

		return view;
	}

	private void findViews(View view){
		// The no_data layout must contain iv1, iv2 and iv3. The cycle and onDestroy use all three
		// without null checks once the cycle has started.
		mImageView1 = (ImageView) view.findViewById(R.id.iv1);
		mImageView2 = (ImageView) view.findViewById(R.id.iv2);
		mImageView3 = (ImageView) view.findViewById(R.id.iv3);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the cycle at iv1, so iv1 is the first view shown, 801 ms after start.
		startAnim(mImageView1);
	}

	/**
	 * mAnimImageView records which view carries the current timer, and onAnimationEnd uses its id
	 * to choose the next step.
	 */
	protected void startAnim(ImageView imageView) {
		mAnimImageView = imageView;

		// invisible placeholder animation used only as an 800 ms timer
		AlphaAnimation alphaAnim = new AlphaAnimation(0, 0);

		alphaAnim.setDuration(1);
		alphaAnim.setStartOffset(800);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Hiding all three first leaves exactly one view visible after each step.
			public void onAnimationEnd(Animation animation) {
				mImageView1.setVisibility(View.INVISIBLE);
				mImageView2.setVisibility(View.INVISIBLE);
				mImageView3.setVisibility(View.INVISIBLE);

				// Each case shows the view just timed and chains the next one, so the cycle
				// continues until its animation is cleared.
				switch (mAnimImageView.getId()) {
				case R.id.iv1:
					mImageView1.setVisibility(View.VISIBLE);
					startAnim(mImageView2);
					break;
				case R.id.iv2:
					mImageView2.setVisibility(View.VISIBLE);
					startAnim(mImageView3);
					break;
				case R.id.iv3:
					mImageView3.setVisibility(View.VISIBLE);
					startAnim(mImageView1);
					break;
				default:
					break;
				}

			}
		});
		mAnimImageView.startAnimation(alphaAnim);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroyed before it was ever started: no cycle runs, and the views may not exist.
		if (mAnimImageView == null) {
			return;
		}
		mImageView1.clearAnimation();
		mImageView2.clearAnimation();
		mImageView3.clearAnimation();
		mAnimImageView.clearAnimation();

		// ViewPropertyAnimator is cancelled only behind this version check; clearAnimation above
		// runs on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mImageView1.animate().cancel();
			mImageView2.animate().cancel();
			mImageView3.animate().cancel();
			mAnimImageView.animate().cancel();
		}
	}
	
}
