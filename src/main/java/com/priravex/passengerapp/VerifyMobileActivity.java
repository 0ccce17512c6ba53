/*
 * Handles the phone-verification step after sign-up. It reads the email, password and phone passed
 * in by the starting intent, and posts that phone to the server as soon as the screen opens. The
 * user can then re-send that request, change the number, or submit a received code. Each server
 * call shows a progress dialog that is dismissed on success, on failure, and when building or
 * sending the request throws. A code accepted by api/passenger/validatePhone triggers a login with
 * the stored email and password, and a login response with code 1 creates the session and opens
 * MainActivity.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import org.json.JSONObject;

public class VerifyMobileActivity extends Activity {

    /**
     * Filled once from the intent extras in popExtras; mPhone is also replaced after a successful
     * number change, and all three are reused as request parameters by every server call here.
     */
    String mEmail;
    String mPassword;
    String mPhone;

    TextView mInstructionTextView;
    EditText mCodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        // Must run before the instruction text is set, because that text embeds mPhone and would
        // otherwise show null.
        popExtras();
        mInstructionTextView = (TextView) findViewById(R.id.txtv_verify_mobile_instruction);
        mCodeEditText = (EditText) findViewById(R.id.etxt_verify_code);

        mInstructionTextView.setText(getString(R.string.text_verify_mobile_instruction, mPhone));

        setCustomActionBar();

        // Sends the verify request on every creation of the activity, before the user touches
        // anything.
        verifyMobile();
    }

    /**
     * Reads the extras under the key constants of SignUpActivity; a missing extra leaves the
     * matching field null.
     */
    private void popExtras() {
        Intent intent = getIntent();
        mEmail = intent.getStringExtra(SignUpActivity.EMAIL);
        mPassword = intent.getStringExtra(SignUpActivity.PASSWORD);
        mPhone = intent.getStringExtra(SignUpActivity.PHONE);
    }

    /**
     * Posts the email and current phone to api/passenger/verifyPhone; on success it only closes
     * the progress dialog, and on failure it shows an alert.
     */
    private void verifyMobile() {
        // The dialog is final so the asynchronous callbacks can dismiss it; each exit path below
        // dismisses it exactly once.
        final ProgressDialog dialog = ProgressDialog.show(this, null,
                getString(R.string.msg_validating_code));

        try {
            RequestParams params = new RequestParams();
            params.put("userEmail", mEmail);
            params.put("phone", mPhone);

            PriravexRestClient.post("api/passenger/verifyPhone", params, new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
                {
                    dialog.dismiss();
                    // The class test is exact, so only a HttpHostConnectException itself, not a
                    // subclass, gets the generic network-error text.
                    if (e.getClass() == HttpHostConnectException.class) {
                        String msg = getString(R.string.msg_network_error);
                        MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                    } else {
                        // Without a connection failure the alert text is the server's "msg" field
                        // when present and non-empty, otherwise the exception's own localized
                        // message; for example an error body of {"msg":"Invalid phone"} shows
                        // "Invalid phone".
                        String msg = "";
                        if (errorResponse != null) {
                            msg = errorResponse.optString("msg", "");
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                        } else {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
                        }
                    }
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
        }
    }

    /**
     * Styles the shared title bar by build flavor: the "priva" flavor gets a transparent bar and
     * an icon-only back button, any other flavor keeps the bar background and adds the back label.
     */
    private void setCustomActionBar()
    {
        if ("priva".equals(BuildConfig.FLAVOR)) {
            RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.titlebar);
            containerLayout.setBackgroundResource(android.R.color.transparent);
        }
        TextView title = (TextView)findViewById(R.id.actionbarTitle);
        title.setText(R.string.title_activity_verify_mobile);

        Button backBtn = (Button)findViewById(R.id.actionbar_left_button);
        backBtn.setVisibility(View.VISIBLE);
        if (!"priva".equals(BuildConfig.FLAVOR)) {
            backBtn.setText(R.string.button_back);
        }
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.back);
        if(img!=null)
        {
            // setCompoundDrawables draws using the drawable's bounds, so they are set to 60 by 60
            // pixels first; without bounds the icon would not show at a usable size.
            img.setBounds(0, 0, 60, 60);
        }
        backBtn.setCompoundDrawables(img, null, null, null);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only closes this screen, returning to whatever started it.
                finish();
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; it re-sends the same verify request used at
     * startup.
     */
    public void verifyMobile(View view) {
        verifyMobile();
    }

    /**
     * Prompts for a new number in a numeric-only input field and passes the result to the private
     * overload on OK.
     */
    public void changeMobileNumber(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyMobileActivity.this);
        alertDialog.setTitle(getString(R.string.title_change_mobile));
        alertDialog.setMessage(getString(R.string.message_change_mobile));

        final EditText editText = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(layoutParams);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        alertDialog.setView(editText);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = editText.getText().toString().trim();
                        // Prefix a 10-digit number with the country code
                        if (phone.length() == 10)
                            phone = "1" + phone;

                        changeMobileNumber(phone);
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Sends the email, new number and password with PUT to api/passenger/changePhone; only on
     * success is mPhone replaced and the instruction text redrawn, so a failure keeps the old
     * number shown and used.
     */
    private void changeMobileNumber(final String newNumber) {
        final ProgressDialog dialog = ProgressDialog.show(this, null,
                getString(R.string.msg_saving));

        try {
            RequestParams params = new RequestParams();
            params.put("userEmail", mEmail);
            params.put("phone", newNumber);
            params.put("password", mPassword);

            PriravexRestClient.put("api/passenger/changePhone", params, new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    mPhone = newNumber;
                    mInstructionTextView.setText(getString(R.string.text_verify_mobile_instruction, mPhone));
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
                {
                    dialog.dismiss();
                    if (e.getClass() == HttpHostConnectException.class) {
                        String msg = getString(R.string.msg_network_error);
                        MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                    } else {
                        String msg = "";
                        if (errorResponse != null) {
                            msg = errorResponse.optString("msg", "");
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                        } else {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
                        }
                    }
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
        }
    }

    /**
     * Posts the trimmed contents of the code field with the email to api/passenger/validatePhone;
     * an empty field is still sent as an empty code.
     */
    public void verifyCode(View view) {
        final ProgressDialog dialog = ProgressDialog.show(this, null,
                getString(R.string.msg_saving));

        try {
            RequestParams params = new RequestParams();
            params.put("userEmail", mEmail);
            params.put("code", mCodeEditText.getText().toString().trim());

            PriravexRestClient.post("api/passenger/validatePhone", params, new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    // A successful validation goes straight on to login with the stored
                    // credentials, so no separate sign-in screen is needed.
                    login();
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
                {
                    dialog.dismiss();
                    if (e.getClass() == HttpHostConnectException.class) {
                        String msg = getString(R.string.msg_network_error);
                        MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                    } else {
                        String msg = "";
                        if (errorResponse != null) {
                            msg = errorResponse.optString("msg", "");
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                        } else {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
                        }
                    }
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
        }
    }

    /**
     * Logs in with the email and password received from the intent and hands the JSON reply to
     * onRegisterFinished.
     */
    private void login() {
        final ProgressDialog dialog = ProgressDialog.show(this, null,
                getString(R.string.msg_logging_in));
        try {
            RequestParams params = new RequestParams();
            params.put("userEmail", mEmail);
            params.put("password", mPassword);

            PriravexRestClient.post("api/passenger/login/", params, new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    onRegisterFinished(response);
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
                {
                    dialog.dismiss();
                    if (e.getClass() == HttpHostConnectException.class) {
                        String msg = getString(R.string.msg_network_error);
                        MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                    } else {
                        String msg = "";
                        if (errorResponse != null) {
                            msg = errorResponse.optString("msg", "");
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, msg);
                        } else {
                            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
                        }
                    }
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            MyTool.showAlertForSeconds(VerifyMobileActivity.this, e.getLocalizedMessage());
        }
    }

    /**
     * Treats the reply as successful only when its "code" field is exactly 1; a missing field
     * reads as -1 and fails, as does a null reply.
     */
    protected void onRegisterFinished(JSONObject response) {
        if (response == null) {
            String responseMsg = getString(R.string.msg_unknown_error);
            MyTool.showAlertForSeconds(VerifyMobileActivity.this, responseMsg);
        } else {
            int code = response.optInt("code", -1);
            if (code != 1) {
                // A failed reply shows its "msg" field, falling back to the generic unknown-error
                // text when the field is absent.
                String responseMsg = response.optString("msg", getString(R.string.msg_unknown_error));
                MyTool.showAlertForSeconds(VerifyMobileActivity.this, responseMsg);
            } else {
                SessionManager sessionManager = new SessionManager(getApplicationContext());
                // The session is stored from the login reply before MainActivity starts, and
                // finish removes this screen so Back does not return to verification.
                sessionManager.createLoginSession(response);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
