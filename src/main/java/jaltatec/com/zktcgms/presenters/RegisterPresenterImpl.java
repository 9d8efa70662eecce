/*
 * Runs the registration screen as a chain of asynchronous steps driven by the codes the model
 * sends to onReceiveMessage. Codes 2 and 1 are handled as the success and failure of a code
 * request, 4 and 3 as those of verification, 6 and 5 as those of registration, and ZION_SUCCESS as
 * a login. Register does not register directly: it checks the password and verifies the code, and
 * only the code 4 reply calls model.register, and only while the user agreement is checked.
 */
package jaltatec.com.zktcgms.presenters;

import jaltatec.com.zktcgms.Listeners.OnMessageListener;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.ZionError;
import jaltatec.com.zktcgms.models.RegisterModel;
import jaltatec.com.zktcgms.models.UserProfileModelImpl;
import jaltatec.com.zktcgms.models.ZionModel;
import jaltatec.com.zktcgms.ui.views.RegisterView;

public class RegisterPresenterImpl implements RegisterPresenter, OnMessageListener{

    private RegisterView view;
    private RegisterModel model;

    @Override
    public void onReceiveMessage(ZionError event) {
        switch (event.getCode()){
            case ZionModel.ZION_OTHER:
            case ZionModel.ZION_NET_ERROR:
                view.showMsg(event.getDescription());
                break;
            case 2:
                view.requireVCodeSuccess();
                break;
            case 1:
                view.showMsg(event.getDescription());
                view.requireVCodeFail();
                break;
            case 4:
                view.verifyVCodeSuccess();
                // Registering needs both a verified code and the agreement box; when the box is
                // unchecked nothing is submitted, and calling Register again verifies the code
                // once more.
                if(view.getUserAgreementCheckStatus()) {
                    model.register(view.getUsername(), view.getPassword());
                }else
                    view.showMsg("请接受用户协议！");
                break;
            case 3:
                view.showMsg(event.getDescription());
                view.verifyVCodeFail();
                break;
            case 6:
                view.registerSuccess();
                break;
            case 5:
                view.showMsg(event.getDescription());
                view.registerFail();
                break;
            case ZionModel.ZION_SUCCESS:
                view.loginSuccess();
                break;
        }
    }

    public RegisterPresenterImpl(RegisterView view){
        this.view=view;
        this.model=new UserProfileModelImpl(this);
    }

    @Override
    public boolean checkUsername() {
        return model.isValidUsername(view.getUsername());
    }

    @Override
    public boolean checkPassword() {
        return model.isValidPassword(view.getPassword());
    }

    @Override
    public boolean checkVCode() {
        return model.isValidVCode(view.getVCode());
    }

    @Override
    public void requireVCode() {
        // The code-request state is reset before validation, so an invalid number leaves the view
        // in that reset state with only the message.
        view.initRequireVCode();
        if(checkUsername()){
            view.requiringVCode();
            model.requireVCode(view.getUsername());
        }else {
            view.showMsg("请输入有效的手机号！");
        }
    }

    @Override
    public void verifyVCode() {
        if (checkVCode()) {
            model.verifyVCode(view.getVCode(), view.getUsername());
        }else
            view.showMsg("请输入合格的验证码！");
    }

    @Override
    public void Register(){
        // registration itself is triggered once the code has been verified
        if (checkPassword()){
            // Only the password is checked here, not the code's format as verifyVCode does.
            model.verifyVCode(view.getVCode(),view.getUsername());
        }else
            view.showMsg("请输入6位以上密码！");
    }

    @Override
    public void login() {
        // The credentials are read from the fields again rather than taken from the registration
        // reply.
        UserProfile userProfile = new UserProfile(view.getUsername(), view.getPassword());
        model.login(userProfile);
    }
}
