/*
 * Activity that hosts fragments in R.id.parent, putting FragmentLogin there on a fresh start. A
 * floating button swaps AbsentFragment in on the back stack. Through FloatingButtonInterface,
 * hosted fragments can hide or show that button. It also builds the static progress HUD that
 * PostQuesFragment shows while posting.
 */
package com.talrotor.parentsteachersassociation;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * Holds the screens after login in R.id.parent, starting with the menu, and the floating button
 * that opens the absent students screen.
 */
public class LoginActivity extends AppCompatActivity implements FloatingButtonInterface, View.OnClickListener {
    /**
     * Static so fragments reach it without a reference to this activity. Each onCreate replaces
     * it, so it always belongs to the latest instance.
     */
    public static KProgressHUD kProgressHUD;
    Button floating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        floating = findViewById(R.id.floating);
        floating.setOnClickListener(this);
        // On recreation the fragment manager restores the fragment that was shown, and replacing
        // it here would throw that away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.parent, new FragmentLogin(), FragmentLogin.class.getName())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.parent, new AbsentFragment(), AbsentFragment.class.getName());
        // Back returns to the previous fragment. Each click commits another entry, even when
        // AbsentFragment is already shown.
        fragmentTransaction.addToBackStack(AbsentFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void hideFloating() {
        floating.setVisibility(View.GONE);
    }

    @Override
    public void showFloating() {
        floating.setVisibility(View.VISIBLE);
    }
}
