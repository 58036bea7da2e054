/*
 * Base activity that hands setup work to a TCActivityAbstractClass helper and reports lifecycle
 * events to TCTrackAgent. onCreate builds the helper, whose onInitActionBar forwards to this
 * activity's overridable hook, and fetches the application-wide TCApplicationAbstractClass. Both
 * setContentView overloads notify the helper after the view is set, so onCreate must run before
 * any content is set.
 */
package com.tc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class TCActivity extends Activity {

    protected TCActivityAbstractClass tcActivityAbstractClass;

    protected TCApplicationAbstractClass tcApplicationAbstractClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tcActivityAbstractClass = new TCActivityAbstractClass(this, null) {
            @Override
            protected void onInitActionBar() {
                TCActivity.this.onInitActionBar();
            }
        };
        tcApplicationAbstractClass = TCApplicationAbstractClass.getTcApplicationAbstractClass(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCTrackAgent.onTalkingDataResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCTrackAgent.onTalkingDataPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A session starts only when the application gives a non-empty id.
        if (!TextUtils.isEmpty(tcApplicationAbstractClass.getFlurryId())) {
            TCTrackAgent.onFlurryStartSession(this, tcApplicationAbstractClass.getFlurryId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TCTrackAgent.onFlurryEndSession(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        tcActivityAbstractClass.onSetContentView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        tcActivityAbstractClass.onSetContentView();
    }

    /**
     * Empty by default; subclasses override it, and it is reached through the helper built in
     * onCreate.
     */
    protected void onInitActionBar() {

    }
}
