/*
 * Shows the logged-in driver's profile (picture, name, id, role, supervisor) and a switch that
 * turns phone blocking on or off. Views are looked up in onViewCreated and filled in onResume from
 * the driver and login objects held by the application instance. Toggling the switch writes the
 * new state into that shared login object. When a context is available it then reads the stored
 * EnablePhoneBlocking driving parameter through a DatabaseTask and, inside that task's callback,
 * writes it back with the new value through a second DatabaseTask.
 */
package io.bradetra.test.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.AppDatabase;
import io.bradetra.test.database.entities.DrivingParam;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.tasks.DaoActionType;
import io.bradetra.test.database.tasks.DatabaseDaoType;
import io.bradetra.test.database.tasks.DatabaseTask;
import io.bradetra.test.domain.Driver;
import io.bradetra.test.domain.Login;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * onResume writes into the view fields, so it relies on onViewCreated having already assigned
 * them.
 */
public class ProfileFragment extends BaseFragment {
    private ImageView profile;
    private TextView name;
    private TextView profileId;
    private TextView role;
    private TextView supervisor;
    private Switch phoneBlocking;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the fragment framework, which adds
        // it to the container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profile = (ImageView) view.findViewById(R.id.profile_picture);
        name = (TextView) view.findViewById(R.id.profile_name);
        profileId = (TextView) view.findViewById(R.id.profile_id);
        role = (TextView) view.findViewById(R.id.profile_role);
        supervisor = (TextView) view.findViewById(R.id.profile_supervisor);
        phoneBlocking = (Switch) view.findViewById(R.id.profile_enable_phone_blocking);

        // Fires for user toggles and also when onResume calls setChecked with a value that differs
        // from the switch's current state. In that second case it saves the same value that was
        // just read from the login.
        phoneBlocking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Login login = BradeTraApplication.getInstance().getLogin();

                // With no login nothing is saved; only the switch itself changes.
                if(login != null) {
                    login.setPhoneBlockerEnable(isChecked);
                    BradeTraApplication.getInstance().setLogin(login, false);

                    Context context = ProfileFragment.this.getContext();
                    // getContext is null once the fragment is detached. In that case the login
                    // keeps the new value but the database write is skipped.
                    if(context != null) {
                        final AppDatabase appDatabase = AppDatabase.Companion.getInstance(context);

                        // The update is queued inside the Get callback, so it always runs after
                        // the read and saves the very parameter object that was loaded.
                        new DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get, new Function1<Object, Unit>() {
                            @Override
                            public Unit invoke(Object object) {
                                DrivingParam drivingParam = (DrivingParam) object;
                                // The flag is stored as the text "true" or "false".
                                drivingParam.setValue(String.valueOf(isChecked));

                                // CreateOrUpdate takes a list, so the single parameter is wrapped
                                // in a list of capacity 1.
                                List<DrivingParam> drivingParamList = new ArrayList<>(1);
                                drivingParamList.add(drivingParam);

                                new DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.CreateOrUpdate, null).execute(
                                        appDatabase, drivingParamList);

                                return null;
                            }
                        }).execute(appDatabase, DrivingParamType.EnablePhoneBlocking);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title, navigation selection and app bar buttons are set again on every resume, so they
        // match this screen whenever it comes back to the front.
        setTitle(R.string.section_profile);
        setCurrentNavId(R.id.nav_profile);

        showAppBarButtons(false, false);

        Driver driver = BradeTraApplication.getInstance().getDriver();
        Login login = BradeTraApplication.getInstance().getLogin();

        // Both cached objects must be present. If either is missing, the views keep their previous
        // contents and only the toast is shown.
        if(driver != null && login != null) {
            // A missing picture, or the literal text "null", yields an empty address instead of a
            // URL built from the storage base path. Glide is then left showing the placeholder
            // drawable.
            String driverProfile = (driver.getProfilePicture() != null && !driver.getProfilePicture().equals("null"))
                    ? "https://storage.example/profile-pictures/" + driver.getProfilePicture()
                    : "";

            Glide
                    .with(getContext())
                    .load(driverProfile)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_profile))
                    .into(profile);

            String driverName = driver.getFirstName() + " " + driver.getLastName();
            name.setText(driverName);

            profileId.setText(driver.getDriverId());

            // The literal text "null" is treated the same as a missing role. Supervisor below
            // follows the same rule.
            if(driver.getRole() == null || driver.getRole().equals("null")) {
                role.setText(R.string.profile_role_not_reported);
            } else {
                role.setText(driver.getRole());
            }

            if(driver.getSupervisor() == null || driver.getSupervisor().equals("null")) {
                supervisor.setText(R.string.profile_none_supervisor);
            } else {
                supervisor.setText(driver.getSupervisor());
            }

            // Triggers the switch listener only when this value differs from the switch's current
            // state.
            phoneBlocking.setChecked(login.isPhoneBlockerEnable());
        } else {
            Toast.makeText(getContext(), R.string.profile_you_need_internet_access, Toast.LENGTH_SHORT).show();
        }
    }
}
