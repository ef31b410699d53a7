/*
 * Subclasses give the root layout and fragment container ids. setContentView inflates the root
 * without a parent, attaches the requested layout inside it and installs the root; only the
 * resource-id overload does this. The fragment helpers all use the support fragment manager and
 * that one container.
 */
package hu.renvilio.bookrcore2.common.ui;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity whose content goes into the window's root layout, with one container of stacked fragments.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected abstract int getRootLayoutId();

    protected abstract int getFragmentContainerId();

    @Override
    public void setContentView(int layoutResID) {
        // With a null parent, the layout parameters written on the root's XML element are not
        // applied.
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(getRootLayoutId(), null);
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
    }

    /** Adds the fragment on top of the others; back removes it. */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(getFragmentContainerId(), fragment)
                .addToBackStack(null).commit();
    }

    /** Clears the back stack and shows the fragment alone. */
    public void setRootFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops every back stack entry synchronously before the replace, so the new root is not on
        // the stack and back cannot undo it.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(getFragmentContainerId(), fragment).commit();
    }

    public <T extends Fragment> List<T> findFragments(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only fragments this activity's manager holds directly; an empty list when none match.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                found.add(type.cast(fragment));
            }
        }
        return found;
    }

    /** Removes the fragments; allowStateLoss also when the state is already saved. */
    public void removeFragments(List<? extends Fragment> fragments, boolean allowStateLoss) {
        // Nothing to remove, so no transaction is committed.
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        if (allowStateLoss) {
            // commit() throws once the state is saved; this variant does not, but the change can
            // be lost on restore.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
