/*
 * Puts a custom overlay on the scanning screen and wires its two buttons: one switches the camera
 * torch through the inherited view, and the other closes the screen. The base activity calls
 * onCreateOverlayView during onCreate and stacks the returned view over the camera view.
 */
package com.talmetra.sdkoverlay;

import android.view.View;
import android.widget.Button;

import io.belvofen.sdk.CordovaBelvofenSDKActivity;

public class CustomOverlayActivity extends CordovaBelvofenSDKActivity {

	private Button mCancelButton;
	private Button mTorchButton;

	// Mutable state, e. g. we use it in event handlers (inner listener class)
	private boolean mTorchState = false;

	/**
	 * Create the overlay UI.
	 */
	@Override
	public View onCreateOverlayView() {
		// Resources are looked up by name at runtime against the host app's package, and
		// getIdentifier gives 0 for any name it cannot find.
		final int overlayRootId = getResources().getIdentifier("pixometersdk_customoverlay", "layout", getPackageName());
		final int torchButtonId = getResources().getIdentifier("pixometersdk_customoverlay_btnTorch", "id", getPackageName());
		final int cancelButtonId = getResources().getIdentifier("pixometersdk_customoverlay_btnCancel", "id", getPackageName());
		final int assetsTorchOffStringId = getResources().getIdentifier("pixometersdk_customoverlay_switch_torch_off_button", "string", getPackageName());
		final int assetsTorchOnStringId = getResources().getIdentifier("pixometersdk_customoverlay_switch_torch_on_button", "string", getPackageName());

		// With a null parent the root's own layout params are not applied here; the base activity
		// adds the view with match-parent params.
		View overlay = getLayoutInflater().inflate(overlayRootId, null);

		mTorchButton = overlay.findViewById(torchButtonId);
		mCancelButton = overlay.findViewById(cancelButtonId);

		mTorchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mTorchState starts false, so the first click turns the torch on and sets the
				// label to the torch-off string, which offers the next action.
				mTorchState = !mTorchState;
				getLeserView().setTorchOn(mTorchState);

				// Update the button text
				if (mTorchState) {
					mTorchButton.setText(assetsTorchOffStringId);
				} else {
					mTorchButton.setText(assetsTorchOnStringId);
				}
			}
		});

		// onBackPressed runs the activity's default back handling, which finishes it.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the UI
				onBackPressed();
			}
		});

		return overlay;
	}

}
