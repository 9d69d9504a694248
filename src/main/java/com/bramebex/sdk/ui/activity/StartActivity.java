/*
 * Entry screen that shows a LoginFragment in the container view once the phone-state and
 * storage-read permissions are both granted, asking for them when missing and closing itself if
 * they are refused.
 */
package com.bramebex.sdk.ui.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.ui.fragment.LoginFragment;

public class StartActivity extends MyBaseActivity {
    FragmentManager fm;
    @Override
    protected int getLayoutId() {
        // The layout and the container view inside it are both looked up by the name
        // fragment_container.
        return findXmlId("fragment_container");
    }

    @Override
    protected void onView() {
        fm = getFragmentManager();


        int hasPhoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int hasReadStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // onView runs inside onCreate, so the login screen appears at once when both permissions
        // are already held; otherwise it waits for the result under request code 1000.
        if (hasPhoneStatePermission == PackageManager.PERMISSION_GRANTED && hasReadStoragePermission == PackageManager.PERMISSION_GRANTED) {
            //拥有权限，执行操作
            LoginFragment loginFragment = new LoginFragment();
            fragmentShow(loginFragment,findViewId("fragment_container"));
        }
        else {
            //没有权限，向用户请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Both entries must be granted; any refusal shows a toast and finishes the activity,
            // so the login screen does not open.
            if (grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED&&grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                LoginFragment loginFragment = new LoginFragment();
                fragmentShow(loginFragment,findViewId("fragment_container"));

            } else {

                Toast.makeText(this, "请重新启动获取权限或手动配置权限", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }
}
