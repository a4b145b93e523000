package cn.synelio.android.activity;

/**
 * 点击推送通知打开的消息页，与MessageActivity显示同一个消息页面
 */
public class JpushActivity extends MessageActivity {

}
