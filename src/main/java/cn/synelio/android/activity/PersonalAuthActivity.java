/*
 * Shows the identity-card verification screen: on start it fetches the user's review status, then
 * shows either a form for name, ID number and three photos, or a status panel with the server's
 * messages. Each photo is picked through its own ImageChooser and uploaded at once by postPhoto,
 * which reports progress through handler to the matching ProcessImageView and stores the returned
 * file name in the shared params map. commitData sends that map as a PUT only after the submit
 * button has set isSubmit and all six entries are present. It is therefore called both on submit
 * and after every successful upload, and whichever happens last sends the request.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.synelio.android.R;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DensityUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.ImageChooser;
import cn.synelio.android.util.JsonUtils;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.ScreenUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.view.CleanableEditText;
import cn.synelio.android.view.ProcessImageView;

import com.b.a.a_2;
import com.b.a.b.b;
import com.b.a.c.b.c_2;
import com.b.a.c.d;
import com.b.a.c.e;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Name: 身份证照片认证
 */
@SuppressLint("UseValueOf")
public class PersonalAuthActivity extends BasicActivity implements View.OnClickListener {
    private LinearLayout llStateContainer,llPostContainer;
    private TextView tvState,tvReason;
    //身份证照片选择器
    private ImageChooser frontAlbum, backAlbum, takeAlbum;
    //身份证审核的四种状态
    private static final int ExamStatusNone = 0;
    /**
     * Review status codes returned as exam_status; any value other than ExamStatusNone leads to
     * the status panel in judgeState.
     */
    private static final int ExamStatusWait = 1;
    private static final int ExamStatusPass = 2;
    private static final int ExamStatusNoPass = 10;
    private CleanableEditText edtName, edtIDNum;// 清空编辑框
    private LinearLayout llPost1, llPost2, llPost3;//照片上传控件
    ProcessImageView ivPhoto1, ivPhoto2, ivPhoto3;//正面、反面、手持照片
    private Button btnSubmit,btnReSubmit;// 提交
    private int width;//正反手持照片的宽度
    /**
     * 1.正面 gov_id_pic_front
     * 2.反面gov_id_pic_back
     * 3.手持gov_id_pic_take
     */
    private int imageSelectType = 1;// 选择照片类型
    /**
     * Photo slots, also used as Message.what so handler knows which ProcessImageView to update.
     */
    private static final int ImageTypeFront = 1;
    private static final int ImageTypeBack = 2;
    private static final int ImageTypeTake = 3;
    ImageView ivSample1, ivSample2, ivSample3;
    //身份证审核的文案
    String title, subTitle;
    /**
     * 2.将上传参数交给网络传输组件
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * Returned to the caller on back; it carries the extra "submit" = true only after commitData
     * succeeds.
     */
    Intent resultIntent = new Intent();
    /**
     * Set by the submit button and cleared on a failed commit or on back; commitData sends nothing
     * while it is false.
     */
    boolean isSubmit;
    DecimalFormat df = new DecimalFormat("0.00");
    ProgressDialog loadingDialog;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewById(R.layout.activity_personal_auth);
        init();
        llStateContainer.setVisibility(View.GONE);
        llPostContainer.setVisibility(View.GONE);
        //进入界面，获取用户审核的loading
        loadingDialog = DialogUtils.createProgressDialog(this,"正在努力加载中...");
        loadingDialog.show();
        /**
         * 先判断需要显示哪个界面
         * 引导界面还是上面出现文字的界面
         */
        HttpClient.getInstance().get(ApiUrls.resumeUrl(), new com.b.a.c.a.d<String>() {

            @Override
            public void onFailure(b t, String strMsg) {
                System.out.println();
                loadingDialog.dismiss();
                TipsToast.showMessage(mContext, "加载失败，请检查网络");
            }

            @Override
            public void onSuccess(final e<String> response) {
                System.out.println();
                // A body that is not JSON reaches the catch below and is reported through
                // onFailure like a network error.
                String result = response.a;
                try {
                    JSONObject json = new JSONObject(result);
                    //显示审核文案
                    title = JsonUtils.optString(json,"exam_message");
                    subTitle = JsonUtils.optString(json,"exam_message_sub");
                    int status = JsonUtils.optInt(json,"exam_status");
                    loadingDialog.dismiss();
                    judgeState(status);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null, result);
                }

            }
        });

    }

    /**
     * 1.根据审核状态显示提交界面或审核状态界面
     */
    final void judgeState(int status){
        // Also reached from commitData after a successful submit, when the dialog is showing
        // "提交中...".
        loadingDialog.dismiss();
        // Status 0 means nothing has been submitted yet, so the form is built; every other value
        // shows the state panel.
        if(status == ExamStatusNone){
            llPostContainer.setVisibility(View.VISIBLE);
            initPostContainer();
        }else {
            // The resubmit button is hidden by default and shown only for the rejected status 10;
            // for status 2 the reason line is hidden as well.
            btnReSubmit.setVisibility(View.INVISIBLE);
            llPostContainer.setVisibility(View.GONE);
            //审核状态
            if(status == ExamStatusNoPass){
                btnReSubmit.setVisibility(View.VISIBLE);
                //设置重新提交的点击事件
                btnReSubmit.setOnClickListener(this);
            }else if(status == ExamStatusPass){
                tvReason.setVisibility(View.GONE);
            }
            tvState.setText(title);
            tvReason.setText(subTitle);
            //启动上面文字的界面
            llStateContainer.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        llPostContainer = (LinearLayout) findViewById(R.id.personal_auth_post_container);
        llStateContainer = (LinearLayout) findViewById(R.id.personal_auth_state_container);
        tvState = (TextView)findViewById(R.id.personal_auth_state);
        tvReason = (TextView)findViewById(R.id.personal_auth_reason);
        btnReSubmit = (Button)findViewById(R.id.personal_auth_resubmit);
    }

    @Override
    public String title() {
        return getString(R.string.post_id_photo_auth);
    }

    /**
     * 2.当没有的时候初始化审核页面
     */
    private void initPostContainer() {
        // Also called by the resubmit button, so the state panel must be hidden here rather than
        // in judgeState.
        llStateContainer.setVisibility(View.GONE);
        edtName = (CleanableEditText) findViewById(R.id.personal_auth_name);
        edtIDNum = (CleanableEditText) findViewById(R.id.personal_auth_id_number);
        int scrWidth = ScreenUtils.getScreenWidth(this);
        // For example, with a 1080 px screen and dp2px(60) returning 180, width = 1080 − 180 −
        // 2160/7 (308) = 592 px, and the height below is (int)(592 / 1.58) = 374 px.
        width = scrWidth - DensityUtils.dp2px(this, 30 * 2) - scrWidth * 2 / 7;
        LogUtils.info("宽度="+DensityUtils.pxToDp(this,width)+"，高度="+DensityUtils.pxToDp(this, (float) (width / 1.58)));
        // One LayoutParams object is shared by all three photo views, so they always get the same
        // size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (width / 1.58));
        ivPhoto1 = (ProcessImageView) findViewById(R.id.personal_auth_photo1);
        ivPhoto1.setLayoutParams(params);
        ivSample1 = (ImageView) findViewById(R.id.personal_auth_sample1);
        llPost1 = (LinearLayout) findViewById(R.id.personal_auth_post1);
        ivPhoto2 = (ProcessImageView) findViewById(R.id.personal_auth_photo2);
        ivPhoto2.setLayoutParams(params);
        ivSample2 = (ImageView) findViewById(R.id.personal_auth_sample2);
        llPost2 = (LinearLayout) findViewById(R.id.personal_auth_post2);
        ivPhoto3 = (ProcessImageView) findViewById(R.id.personal_auth_photo3);
        ivPhoto3.setLayoutParams(params);
        ivSample3 = (ImageView) findViewById(R.id.personal_auth_sample3);
        llPost3 = (LinearLayout) findViewById(R.id.personal_auth_post3);
        btnSubmit = (Button) findViewById(R.id.personal_auth_submit);
        //设置进度条，初始化-2.0f的位置
        ivPhoto1.setProgress(-2.0f);
        ivPhoto2.setProgress(-2.0f);
        ivPhoto3.setProgress(-2.0f);
        initListener();

    }

    /**
     * 3.给四大中心框架模块增加点击事件的监听者
     */
    private void initListener() {
        llPost1.setOnClickListener(this);
        llPost2.setOnClickListener(this);
        llPost3.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择器尚未创建（如界面被系统重建）时没有要交给它的结果
        if (imageSelectType == ImageTypeFront) {
            if (frontAlbum != null) frontAlbum.onActivityResult(requestCode, resultCode, data);
        } else if (imageSelectType == ImageTypeBack) {
            if (backAlbum != null) backAlbum.onActivityResult(requestCode, resultCode, data);
        } else if (takeAlbum != null) {
            takeAlbum.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 4.点击事件：选择并上传照片、提交、重新提交
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.personal_auth_post1:
                imageSelectType = ImageTypeFront;
                //正面的传参做预上传
                params.remove("gov_id_pic_front");
                if (frontAlbum == null) {
                    // Each chooser is created once and reused; it is sized to the preview width
                    // and height computed in initPostContainer.
                    frontAlbum = new ImageChooser(this, width, (int) (width / 1.58), new ImageChooser.PickCallback() {
                        @Override
                        public void completion(Bitmap bitmap, String filePath) {
                            // The picked file is passed on under a fixed name; the preview
                            // replaces the sample image and the upload starts immediately.
                            d file = new d();
                            file.a("gov_id_pic_front.jpg", new File(filePath));
                            ivSample1.setVisibility(View.GONE);
                            ivPhoto1.setImageBitmap(bitmap);
                            postPhoto(ImageTypeFront, file);
                        }
                    });
                    frontAlbum.quality = 20;
                }
                frontAlbum.show();
                break;
            case R.id.personal_auth_post2:
                imageSelectType = ImageTypeBack;
                //反面的传参做预上传
                params.remove("gov_id_pic_back");
                if (backAlbum == null) {
                    backAlbum = new ImageChooser(this, width, (int) (width / 1.58), new ImageChooser.PickCallback() {
                        @Override
                        public void completion(Bitmap bitmap, String filePath) {
                            d file = new d();
                            file.a("gov_id_pic_back.jpg", new File(filePath));
                            ivSample2.setVisibility(View.GONE);
                            ivPhoto2.setImageBitmap(bitmap);
                            postPhoto(ImageTypeBack, file);
                        }
                    });
                    backAlbum.quality = 20;
                }
                backAlbum.show();
                break;
            case R.id.personal_auth_post3:
                imageSelectType = ImageTypeTake;
                //手持的传参做预上传
                params.remove("gov_id_pic_take");
                if (takeAlbum == null) {
                    takeAlbum = new ImageChooser(this, width, (int) (width / 1.58), new ImageChooser.PickCallback() {
                        @Override
                        public void completion(Bitmap bitmap, String filePath) {
                            d file = new d();
                            file.a("gov_id_pic_take.jpg", new File(filePath));
                            ivSample3.setVisibility(View.GONE);
                            ivPhoto3.setImageBitmap(bitmap);
                            postPhoto(ImageTypeTake, file);
                        }
                    });
                    takeAlbum.quality = 20;
                }
                takeAlbum.show();
                break;
            //填写完整后提交到服务器
            case R.id.personal_auth_submit:
                String name = edtName.getText().toString();
                String id = edtIDNum.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) {
                    TipsToast.showMessage(this, "姓名或身份证号码不能为空");
                    return;
                }
                //校验身份证号码
                if (!AppUtils.isValidIdCard(id)) {
                    TipsToast.showMessage(this, "身份证号码不正确");
                    return;
                }
                // A negative progress means the slot was never filled or its upload failed. An
                // upload still running (0–100) passes, and the request then waits in commitData
                // until that upload succeeds.
                if (ivPhoto1.getProgress() < 0) {
                    TipsToast.showMessage(mContext, "上传正面身份证照片");
                    return;
                }
                if (ivPhoto2.getProgress() < 0) {
                    TipsToast.showMessage(mContext, "上传反面身份证照片");
                    return;
                }
                if (ivPhoto3.getProgress() < 0) {
                    TipsToast.showMessage(mContext, "上传手持身份证照片");
                    return;
                }
                params.put("name", name);
                params.put("gov_id", id);
                // Value 1 matches ExamStatusWait, the pending state the screen switches to after
                // success.
                params.put("exam_status", "1");
                loadingDialog.setMessage("提交中...");
                loadingDialog.show();
                // Set before calling commitData, whose guard needs it; if an upload is still
                // running, the upload's onSuccess calls commitData again later.
                isSubmit = true;
                commitData();
                break;
            case R.id.personal_auth_resubmit:
                // Rebuilds the empty form over the state panel so the user can enter everything
                // again.
                llPostContainer.setVisibility(View.VISIBLE);
                initPostContainer();
                downloadPhoto(ImageTypeFront);
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackClick() {
        // Back always returns RESULT_OK, with resultIntent telling the caller whether a submission
        // went through.
        isSubmit = false;
        setResult(RESULT_OK, resultIntent);
        super.onBackClick();
    }

    /**
     * 1.上传照片，成功后记录服务器返回的文件名
     */
    final void postPhoto(final int type, d params) {
        httpClient.postWithTimeout(ApiUrls.uploadImageUrl(),params,new com.b.a.c.a.d<String>() {

            @Override
            public void onLoading(long count, long current, boolean isUploading) {
                super.onLoading(count, current, isUploading);
                // This guard avoids dividing by zero and skips out-of-range reports.
                if(count <= 0||current <0||current>count)return;
                //handler传递进入比例
                Message m = new Message();
                m.what = type;
                // Integer arithmetic first, then a float: count 3000 and current 1000 give
                // 10000000/3000 = 3333, so pro = 33.33.
                double cur = current*10000/count;
                float pro = (float) (cur/100);
                m.obj = pro;
                handler.sendMessage(m);
                LogUtils.info("progress: "+pro);
            }
            @Override
            public void onSuccess(e<String> responseInfo) {
                LogUtils.info("上传成功信息："+responseInfo.a);
                try {
                    JSONObject json = new JSONObject(responseInfo.a);
                    boolean isOk = json.getBoolean("success");
                    String fileName = "";
                    if (isOk) {
                        //如果上传成功，则设置进度为完成，记录文件名并尝试提交
                        Message m = new Message();
                        m.what = type;
                        // 200 is the "uploaded" marker; anything at or above 0 satisfies the
                        // submit check, and 200 stays clear of the 0–100 in-flight range.
                        m.obj = new Float(200f);
                        handler.sendMessage(m);

                        fileName = JsonUtils.optString(json, "filename");
                        String key = "";
                        if (type == ImageTypeFront) {
                            key = "gov_id_pic_front";
                        } else if (type == ImageTypeBack) {
                            key = "gov_id_pic_back";
                        } else {
                            key = "gov_id_pic_take";
                        }
                        // PersonalAuthActivity.this is needed because the parameter named params
                        // hides the field; this put can bring the map to its sixth entry.
                        PersonalAuthActivity.this.params.put(key, fileName);
                        commitData();
                    } else {
                        //服务器拒收的照片按上传失败处理
                        onFailure(null, responseInfo.a);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(b t, String strMsg) {
                LogUtils.info("上传失败信息"+strMsg);
                TipsToast.showMessage(mContext, "上传照片失败，请检查网络");
                // The dialog is dismissed in case a submit is waiting; −1 makes the submit check
                // ask for this photo again.
                loadingDialog.dismiss();

                Message m = new Message();
                m.what = type;
                m.obj = new Float(-1f);
                handler.sendMessage(m);
            }

        });

    }
    /**
     * 2.更新照片的上传进度
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always a Float set by postPhoto, whether from progress, success (200) or
            // failure (−1).
            switch (msg.what) {
                case ImageTypeFront:
                    ivPhoto1.setProgress((Float) msg.obj);
                    break;
                case ImageTypeBack:
                    ivPhoto2.setProgress((Float) msg.obj);
                    break;
                case ImageTypeTake:
                    ivPhoto3.setProgress((Float) msg.obj);
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * 3.已点击提交且参数齐全时，提交认证信息到服务器
     */
    final void commitData() {
        // The six entries are name, gov_id, exam_status and the three photo file names; with any
        // photo missing or re-picked, nothing is sent.
        if (!isSubmit || params.size() != 6) {
            return;
        }
        a_2 http = new a_2();
        d requestParams = new d();
        for (Map.Entry<String, String> it : params.entrySet()) {
            requestParams.b(it.getKey(), it.getValue());
        }
        String url = ApiUrls.resumeUrl();
        http.a(c_2.a_2.PUT, url, requestParams, new com.b.a.c.a.d<String>() {

            @Override
            public void onFailure(b t, String strMsg) {
                TipsToast.showMessage(mContext, "提交失败");
                isSubmit = false;
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(e<String> responseInfo) {
                //服务器返回 success 为 false 时按提交失败处理
                JSONObject json = JsonUtils.parseObject(responseInfo.a);
                // Only an explicit success = false counts as a rejection; a body that does not
                // parse, or one without that key, is treated as accepted.
                if (json != null && !JsonUtils.getBooleanOrDefault(json, "success", true)) {
                    onFailure(null, responseInfo.a);
                    return;
                }
                // Local texts replace the server's, because judgeState shows title and subTitle in
                // the state panel.
                title = "你的身份证信息认证审核中...";
                subTitle = "将在24小时内审核完毕";
                judgeState(ExamStatusWait);
                resultIntent.putExtra("submit", true);
            }
        });
    }


    private void downloadPhoto(final int type) {
        httpClient.download("url", "fileFullName", new com.b.a.c.a.d<File>() {
            @Override
            public void onSuccess(e<File> response) {
                LogUtils.info("下载成功信息："+response.a);
            }

            @Override
            public void onFailure(b t, String strMsg) {
                LogUtils.info("下载失败信息"+strMsg);
            }
        });
    }

}
