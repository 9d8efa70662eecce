/*
 * Collects the phone number, SMS code, password and agreement checkbox, and leaves validation and
 * network work to RegisterPresenterImpl. The presenter reads the inputs through the RegisterView
 * getters and answers through the callbacks. When the presenter calls requiringVCode, the code
 * button is locked behind a 60-second countdown, and requireVCodeFail unlocks it again. A
 * successful registration at once asks the presenter to log in, and a successful login replaces
 * the whole task with HomeActivity.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.presenters.RegisterPresenterImpl;
import jaltatec.com.zktcgms.ui.views.RegisterView;

/** Register with phone, SMS code and password, then log in. */
public class RegisterActivity extends ZionActivity implements RegisterView {

    EditText mPhoneView;
    EditText mCodeView;
    Button mGetCodeView;
    EditText mPasswordView;
    CheckBox mAgreementView;
    private RegisterPresenterImpl presenter;
    /**
     * Holds the countdown started by requiringVCode; it is cancelled on reset and when the
     * activity is destroyed.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mPhoneView = findViewById(R.id.register_phone);
        mCodeView = findViewById(R.id.register_code);
        mGetCodeView = findViewById(R.id.register_get_code);
        mPasswordView = findViewById(R.id.register_password);
        mAgreementView = findViewById(R.id.register_agreement);
        // The presenter receives this activity as its RegisterView, and all inputs and results
        // pass through that interface.
        presenter = new RegisterPresenterImpl(this);

        mGetCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.requireVCode();
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.Register();
            }
        });
        findViewById(R.id.register_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick from writing to the button of a destroyed activity.
        if (mTimer != null) mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void initRequireVCode() {
        // Cancel before re-enabling so that the next tick of a running countdown does not
        // overwrite the restored label.
        if (mTimer != null) mTimer.cancel();
        mGetCodeView.setEnabled(true);
        mGetCodeView.setText("获取验证码");
    }

    @Override
    public void requiringVCode() {
        mGetCodeView.setEnabled(false);
        // 60000 ms in all with a tick every 1000 ms. left / 1000 truncates, so 59500 ms left shows
        // 59; onFinish restores the button.
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long left) {
                mGetCodeView.setText((left / 1000) + "秒后重发");
            }

            @Override
            public void onFinish() {
                mGetCodeView.setEnabled(true);
                mGetCodeView.setText("获取验证码");
            }
        }.start();
    }

    @Override
    public void requireVCodeSuccess() {
        showMsg("验证码已发送");
    }

    @Override
    public void requireVCodeFail() {
        // A failed request restores the button at once instead of waiting for the countdown to
        // end.
        initRequireVCode();
    }

    @Override
    public void verifyVCodeSuccess() {
    }

    @Override
    public void verifyVCodeFail() {
    }

    @Override
    public boolean getUserAgreementCheckStatus() {
        return mAgreementView.isChecked();
    }

    @Override
    public String getUsername() {
        // The phone number serves as the username and is trimmed; getPassword does not trim, so
        // spaces there count.
        return mPhoneView.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return mPasswordView.getText().toString();
    }

    @Override
    public String getVCode() {
        return mCodeView.getText().toString().trim();
    }

    @Override
    public void registerSuccess() {
        showMsg("注册成功");
        // Login starts straight from the success callback, and its result arrives in loginSuccess.
        presenter.login();
    }

    @Override
    public void registerFail() {
    }

    @Override
    public void loginSuccess() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every earlier activity of the task, so Back from
        // HomeActivity cannot return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
