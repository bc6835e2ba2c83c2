/*
 * Menu screen with five rows. Animations are loaded in onAttach, the rows are bound and given this
 * click listener in onViewCreated, the animations are attached in onResume and started in
 * onViewStateRestored; fragment lifecycle order guarantees both the animations and the views exist
 * by then. Four rows each replace the parent container with a new screen and record a back stack
 * entry. The logout row clears the session's login flag, shows the home screen and pops the whole
 * back stack. The host must be LoginActivity, because onViewCreated casts to it to show the
 * floating button.
 */
package com.talrotor.parentsteachersassociation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FragmentLogin extends Fragment implements View.OnClickListener,Animation.AnimationListener {
    LinearLayout profile,contacts,post,view1,logout;
    SessionManager sessionManager;
    /**
     * Animations are paired by number with the rows in layout order: profile, contacts, post,
     * view, logout.
     */
    Animation anim1,anim2,anim3,anim4,anim5;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session manager is rebuilt from the current host each time the screen resumes.
        sessionManager=SessionManager.NewInstance(getActivity());
         profile.setAnimation(anim1);
        contacts.setAnimation(anim2);
        post.setAnimation(anim3);
        view1.setAnimation(anim4);
        logout.setAnimation(anim5);
     }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // These are loaded here because onAttach runs before onViewCreated, onViewStateRestored
        // and onResume, which all use them.
        anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim1);
        anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim2);
        anim3 = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim3);
        anim4 = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim4);
        anim5 = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim5);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       sessionManager=SessionManager.NewInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This cast throws ClassCastException if any activity other than LoginActivity hosts the
        // fragment.
        LoginActivity loginActivity= (LoginActivity) getActivity();
        loginActivity.showFloating();
        profile=view.findViewById(R.id.profile);
        profile.setOnClickListener(this);

        contacts=view.findViewById(R.id.student_contacts);
        contacts.setOnClickListener(this);

        post=view.findViewById(R.id.post_question);
        post.setOnClickListener(this);
        view1=view.findViewById(R.id.view_questions);
        view1.setOnClickListener(this);
        logout=view.findViewById(R.id.log_out);
        logout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // One transaction is built per click; each case configures and commits it, so clicks on
        // unknown ids leave it uncommitted.
        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (v.getId()) {

            case R.id.profile: {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right );

                // replace removes whatever is in R.id.parent. The class name tag lets the new
                // screen be found later with findFragmentByTag.
                fragmentTransaction.replace(R.id.parent, new DetailsFragment(),DetailsFragment.class.getName());

                // The back stack entry makes Back return to this menu.
                fragmentTransaction.addToBackStack(DetailsFragment.class.getName());
                fragmentTransaction.commit();
                break;


            }
            case R.id.student_contacts: {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right );

                fragmentTransaction.replace(R.id.parent, new ContactsFragment(),ContactsFragment.class.getName());

                fragmentTransaction.addToBackStack(ContactsFragment.class.getName());
                fragmentTransaction.commit();

                break;


            }
            case R.id.post_question: {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right );

                fragmentTransaction.replace(R.id.parent, new PostQuesFragment(),PostQuesFragment.class.getName());

                fragmentTransaction.addToBackStack(PostQuesFragment.class.getName());
                fragmentTransaction.commit();
                break;


            }
            case R.id.view_questions: {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right );

                fragmentTransaction.replace(R.id.parent, new HistoryFragment(),HistoryFragment.class.getName());

                fragmentTransaction.addToBackStack(HistoryFragment.class.getName());
                fragmentTransaction.commit();
                break;


            }
            case R.id.log_out: {
                sessionManager=SessionManager.NewInstance(getActivity());
                // Only the login flag is cleared here; other stored preferences are left as they
                // are.
                sessionManager.setLogin(false);
                Toast.makeText(getActivity(), "Logged Out", Toast.LENGTH_LONG).show();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right );

                // No addToBackStack here, so Back after logging out cannot reopen the menu.
                fragmentTransaction.replace(R.id.parent, new HomeFragment(),HomeFragment.class.getName());
                // popBackStack is queued rather than run at once, so the count stays fixed while
                // the loop runs and one pop is queued for each entry.
                for (int i=0;i<getActivity().getSupportFragmentManager().getBackStackEntryCount();i++) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                fragmentTransaction.commit();

                break;


            }



        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // onViewStateRestored also runs on first creation with a null bundle, so the rows animate
        // every time the view is built, not only after a restore.
        profile.startAnimation(anim1);
        contacts.startAnimation(anim2);
        post.startAnimation(anim3);
        view1.startAnimation(anim4);
        logout.startAnimation(anim5);
    }
}
