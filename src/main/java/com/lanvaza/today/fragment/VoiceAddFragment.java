/*
 * Shows a full-screen voice input overlay that records speech, has it understood, and hands the
 * content and an optional reminder time to a VoiceResultListener. onCreateView binds the views,
 * plays a circle reveal, creates the speech and text understanders and starts listening at once.
 * Speech callbacks move the voice button between listening, recognizing and idle states, and each
 * state swaps the button background and its tap handler. A speech result whose service is schedule
 * is read directly; any other result is sent again as text, with REMINDER_PREFIX in front, for a
 * second pass. A delivered result, a close tap or an init failure runs dismissSelf, whose closing
 * animation pops the back stack, and onDetach releases both understanders.
 */
package com.lanvaza.today.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.lanvaza.today.R;
import com.lanvaza.util.ConnectionUtil;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音添加 Fragment
 */
public class VoiceAddFragment extends Fragment {

    public static final String TAG = VoiceAddFragment.class.getSimpleName();

    /**
     * Durations in milliseconds: BG is used for the full-screen circle reveal and hide, BTN for
     * the voice button's reveal and hide animators.
     */
    public static final long BG_ANIMATION_DURATION = 400;
    public static final long BTN_ANIMATION_DURATION = 250;
    /**
     * Patterns that handleWithSchedule uses to parse the separate time and date slots of a
     * schedule result.
     */
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Put in front of recognized speech before text understanding; parseTextRecognizeResult strips
     * these two characters with substring(2).
     */
    public static final String REMINDER_PREFIX = "提醒";

    @InjectView(R.id.circle)
    View circle;
    @InjectView(R.id.white_base)
    View whiteBase;
    @InjectView(R.id.btn_voice)
    View voiceButton;
    @InjectView(R.id.btn_close)
    View closeButton;
    @InjectView(R.id.tv_tips)
    TextView tvTips;
    @InjectView(R.id.tech_provider)
    TextView tvTechProvider;

    @InjectView(R.id.voice_out_circle)
    View outCircle;
    @InjectView(R.id.voice_middle_circle)
    View middleCircle;
    @InjectView(R.id.recognizing_circle)
    View recognizingCircle;

    /**
     * The last volume-driven scale animation of middleCircle, kept so the next volume update can
     * cancel it.
     */
    private AnimatorSet scaleMiddleAnimation;
    /**
     * Set when startVoiceRecognize gets past the connection check and cleared by endListening;
     * volume updates are ignored while it is false.
     */
    private boolean isListening = false;
    private SpeechUnderstander speechUnderstander;
    private TextUnderstander textUnderstander;
    private SharedPreferences mSharedPreferences;
    /**
     * Receives the final content. While it is null, results are dropped and the overlay stays
     * open.
     */
    private VoiceResultListener voiceResultListener;

    public static VoiceAddFragment newInstance() {
        return new VoiceAddFragment();
    }

    public VoiceAddFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voice_add, container, false);
        // Binding must come first, because revealFragment and startVoiceRecognize use the injected
        // views right away.
        ButterKnife.inject(this, rootView);
        revealFragment();
        speechUnderstander = SpeechUnderstander.createUnderstander(getActivity(), understanderInitListener);
        textUnderstander = TextUnderstander.createTextUnderstander(getActivity(), understanderInitListener);
        // Must be assigned before startVoiceRecognize, whose setParam reads the language
        // preference from it.
        mSharedPreferences = getActivity().getSharedPreferences("UnderstanderSettings", Context.MODE_PRIVATE);
        startVoiceRecognize();
        return rootView;
    }

    /**
     * Releases both understanders when the fragment leaves its activity, cancelling any active
     * speech session and any running text request first.
     */
    @Override
    public void onDetach() {
        speechUnderstander.cancel();
        speechUnderstander.destroy();
        if (textUnderstander.isUnderstanding()) {
            textUnderstander.cancel();
        }
        textUnderstander.destroy();
        super.onDetach();
    }

    /**
     * Only the close button is routed here, through the view injector's click listener.
     */
    @OnClick(R.id.btn_close)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismissSelf();
                break;

            default:
                break;
        }
    }

    /**
     * Closes the overlay. The background circle shrinks back and pops the back stack when it ends,
     * the voice button animates out, and the listening circles are stopped and hidden at once. The
     * understanders are not stopped here; onDetach does that.
     */
    public void dismissSelf() {
        hideFragment();
        hideVoiceButton();
        recognizingCircle.clearAnimation();
        recognizingCircle.setVisibility(View.GONE);
        middleCircle.clearAnimation();
        middleCircle.setVisibility(View.GONE);
        outCircle.setVisibility(View.GONE);
    }

    final void volumeChangeAnimation(int volumeChange) {
        if (isListening) {
            // Volume is capped at 12, so the scale runs from 1 at volume 0 to about 2.77 at 12 or
            // above (12 × 0.1474621 + 1 ≈ 2.77). Volume 5 gives about 1.74.
            volumeChange = volumeChange > 12 ? 12 : volumeChange;
            float scaleFactor = volumeChange * 0.1474621f + 1;
            // Starting from the view's current scale keeps the circle continuous when an update
            // cuts into the previous animation.
            ObjectAnimator scaleXMiddle = ObjectAnimator.ofFloat(
                    middleCircle, "scaleX", middleCircle.getScaleX(), scaleFactor);
            ObjectAnimator scaleYMiddle = ObjectAnimator.ofFloat(
                    middleCircle, "scaleY", middleCircle.getScaleY(), scaleFactor);
            // Cancelling the previous set keeps two animators from writing scaleX and scaleY at
            // the same time.
            if (scaleMiddleAnimation != null && scaleMiddleAnimation.isRunning()) {
                scaleMiddleAnimation.cancel();
            }
            scaleMiddleAnimation = new AnimatorSet();
            scaleMiddleAnimation.setDuration(200);
            scaleMiddleAnimation.play(scaleXMiddle).with(scaleYMiddle);
            scaleMiddleAnimation.start();
        }
    }

    /**
     * Returns to idle: the listening circles are hidden, the recognizing spinner stops, the button
     * turns white, and a tap starts a new speech session.
     */
    final void endListening() {
        outCircle.clearAnimation();
        isListening = false;
        outCircle.setVisibility(View.GONE);
        middleCircle.setVisibility(View.GONE);
        endRecognizingAnim();
        voiceButton.setBackgroundResource(R.drawable.btn_voice_white);
        voiceButton.setOnClickListener(v -> startVoiceRecognize());
    }

    /**
     * While recognizing, a tap on the voice button cancels the speech session, or the text
     * understanding that a speech result went on to, and returns to idle.
     */
    final void startRecognizingAnim() {
        voiceButton.setOnClickListener(v -> {
            if (speechUnderstander.isUnderstanding()) {
                speechUnderstander.cancel();
            }
            if (textUnderstander.isUnderstanding()) {
                textUnderstander.cancel();
            }
            endListening();
            tvTips.setText(R.string.voice_tap_mic);
        });
        voiceButton.setBackgroundResource(R.drawable.btn_voice_recognizing);
        // getActivity is null once the fragment is detached. The rotation is skipped then, but the
        // tap handler and background are still set.
        if (getActivity() != null) {
            Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_recognizing_rotate);
            recognizingCircle.startAnimation(rotate);
            recognizingCircle.setVisibility(View.VISIBLE);
        }
    }

    final void endRecognizingAnim() {
        recognizingCircle.setVisibility(View.GONE);
        recognizingCircle.clearAnimation();
    }

    private void animateHolo() {
        AnimationSet holoAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.voice_scale);
        outCircle.startAnimation(holoAnimation);
    }

    /**
     * When offline, this leaves the button idle and shows a no-connection tip. Otherwise it enters
     * listening: the button turns blue, and a tap cancels the speech session and returns to idle.
     */
    private void startVoiceRecognize() {
        if (!ConnectionUtil.isConnect(getActivity())) {
            tvTips.setText(R.string.voice_no_connection);
            endListening();
        } else {
            isListening = true;
            tvTips.setText(R.string.voice_speak_now);
            animateHolo();
            outCircle.setVisibility(View.VISIBLE);
            middleCircle.setVisibility(View.VISIBLE);
            voiceButton.setBackgroundResource(R.drawable.btn_voice_blue);
            voiceButton.setOnClickListener(v -> {
                if (speechUnderstander.isUnderstanding()) {
                    speechUnderstander.cancel();
                }
                endListening();
                tvTips.setText(R.string.voice_tap_mic);
            });

            // Parameters are applied before every start, so a changed language preference takes
            // effect in the next session.
            setParam();

            // If a session is still active, this call only stops it and does not start a new one.
            // A non-zero return from startUnderstanding closes the overlay.
            if (speechUnderstander.isUnderstanding()) {
                // 开始前检查状态
                speechUnderstander.stopUnderstanding();
            } else {
                int ret = speechUnderstander.startUnderstanding(speechUnderstanderListener);
                if (ret != 0) {
                    dismissSelf();
                }
            }
        }
    }

    /**
     * Sends REMINDER_PREFIX plus the recognized text for a second understanding pass. A tap now
     * cancels that request and returns to idle.
     */
    private void startTextRecognize(String text) {
        if (textUnderstander.isUnderstanding()) {
            textUnderstander.cancel();
        }

        textUnderstander.understandText(REMINDER_PREFIX + text, textUnderstanderListener);
        // On the speech onResult path, startRecognizingAnim runs right after this and replaces
        // this tap handler with its own, which cancels both understanders.
        voiceButton.setOnClickListener(v -> {
            if (textUnderstander.isUnderstanding()) {
                textUnderstander.cancel();
            }
            endListening();
        });
    }

    /**
     * 初始化Listener。
     */
    private InitListener understanderInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // A non-zero init code from either understander closes the overlay.
            if (code != 0) {
                dismissSelf();
            }
        }
    };

    private void setParam() {
        // The default is mandarin. Only en_us switches the language to English; any other stored
        // value is sent as the accent, with language zh_cn.
        String language = mSharedPreferences.getString("understander_language_preference", "mandarin");
        if (language.equals("en_us")) {
            // 设置语言
            speechUnderstander.setParameter("language", "en_us");
        } else {
            // 设置语言
            speechUnderstander.setParameter("language", "zh_cn");
            // 设置语言区域
            speechUnderstander.setParameter("accent", language);
        }

        // 设置语音前端点
        speechUnderstander.setParameter("vad_bos", String.valueOf(4000));
        // 设置语音后端点
        speechUnderstander.setParameter("vad_eos", String.valueOf(1000));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        speechUnderstander.setParameter("asr_ptt", String.valueOf(0));
        // 设置音频保存路径
        speechUnderstander.setParameter("asr_audio_path",
                Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
    }

    private SpeechUnderstanderListener speechUnderstanderListener = new SpeechUnderstanderListener() {
        @Override
        public void onResult(final UnderstanderResult result) {
            // The spinner is cleared first and the rest runs on the UI thread. A blank result
            // string changes nothing, and a null result shows the failure tip.
            endRecognizingAnim();
            getActivity().runOnUiThread(() -> {
                if (null != result) {
                    String text = result.getResultString();
                    if (!StringUtil.isBlank(text)) {
                        try {
                            // false means the result was not a schedule and was sent on for text
                            // understanding, so the recognizing state is shown again while that
                            // runs.
                            if (!parseVoiceRecognizeResult(text)) {
                                startRecognizingAnim();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    tvTips.setText(R.string.voice_recognize_fail);
                }
            });
        }

        @Override
        public void onVolumeChanged(int volume) {
            volumeChangeAnimation(volume);
        }

        @Override
        public void onEndOfSpeech() {
            // End of speech swaps listening for recognizing: the circles are hidden, the spinner
            // starts, and the tap handler now cancels the pending understanding.
            endListening();
            startRecognizingAnim();
            tvTips.setText(R.string.voice_recognizing);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onError(SpeechError error) {
            endListening();
            endRecognizingAnim();
            tvTips.setText(R.string.voice_tap_mic);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // Any event other than these three codes clears the spinner and resets the tip 300 ms
            // later.
            if (!(eventType == 22002 || eventType == 22003
                    || eventType == 10118)) {
                endRecognizingAnim();
                tvTips.postDelayed(() -> tvTips.setText(R.string.voice_tap_mic), 300);
            }
        }
    };

    private TextUnderstanderListener textUnderstanderListener = new TextUnderstanderListener() {
        @Override
        public void onResult(final UnderstanderResult result) {
            endRecognizingAnim();
            getActivity().runOnUiThread(() -> {
                if (null != result) {
                    String text = result.getResultString();
                    if (!StringUtil.isBlank(text)) {
                        try {
                            // The text pass has no further fallback: schedule results and plain
                            // content both end at the listener.
                            parseTextRecognizeResult(text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    tvTips.setText(R.string.voice_recognize_fail);
                }
            });
        }

        @Override
        public void onError(SpeechError speechError) {
            endRecognizingAnim();
            tvTips.setText(R.string.voice_tap_mic);
        }
    };

    /**
     * Returns true only when service is schedule, which is handled here. Otherwise, including when
     * service is missing, the text field goes to startTextRecognize and false is returned.
     */
    final boolean parseVoiceRecognizeResult(String strResult) throws JSONException {
        boolean isSchedule = false;
        JSONObject jsonResult = new JSONObject(strResult);
        String text = jsonResult.optString("text");
        if (jsonResult.has("service")) {
            if ("schedule".equals(jsonResult.optString("service"))) {
                isSchedule = true;
                handleWithSchedule(jsonResult);
            } else {
                startTextRecognize(text);
            }
        } else {
            startTextRecognize(text);
        }
        return isSchedule;
    }

    final void parseTextRecognizeResult(String strResult) throws JSONException {
        JSONObject jsonResult = new JSONObject(strResult);
        String text = jsonResult.optString("text");
        if (jsonResult.has("service")) {
            if ("schedule".equals(jsonResult.optString("service"))) {
                handleWithSchedule(jsonResult);
            } else {
                // Drops the first two characters, the length of the REMINDER_PREFIX added before
                // the text pass. A result with no service or a non-schedule service is treated as
                // plain content.
                String originText = text.substring(2, text.length());
                handleWithContentString(originText);
            }
        } else {
            String originText = text.substring(2, text.length());
            handleWithContentString(originText);
        }
    }

    private void handleWithContentString(String strContent) {
        if (voiceResultListener!=null){
            voiceResultListener.onGetVoiceResult(strContent, null);
            dismissSelf();
        }
    }

    /**
     * Reads semantic.slots.content and, when slots.datetime is present, combines its date and time
     * into one Date. getJSONObject throws JSONException if semantic is missing, and the result
     * listeners catch and print it.
     */
    private void handleWithSchedule(JSONObject jsonResult) throws JSONException {
        JSONObject jsonSemantic = jsonResult.getJSONObject("semantic");
        JSONObject jsonSlots = jsonSemantic.optJSONObject("slots");
        String content = jsonSlots.optString("content");
        Date remindDateTime = null;

        JSONObject jsonDateTime = jsonSlots.optJSONObject("datetime");
        if (jsonDateTime != null) {
            String strTime = jsonDateTime.optString("time");
            String strDate = jsonDateTime.optString("date");
            Date parsedTime = null;
            Date parsedDate = null;
            try {
                // The date is parsed first, so a bad time still leaves parsedDate set while
                // parsedTime stays null.
                parsedDate = new SimpleDateFormat(DATE_FORMAT).parse(strDate);
                parsedTime = new SimpleDateFormat(TIME_FORMAT).parse(strTime);
            } catch (ParseException e) {

            }

            // 日期或时间未能解析时不设置提醒时间
            if (parsedTime != null && parsedDate != null) {
                // The time parses onto a default day, so its year, month and day are overwritten
                // from the parsed date. For time 08:30:00 the result is 08:30:00 on the slot's
                // date.
                parsedTime.setYear(parsedDate.getYear());
                parsedTime.setMonth(parsedDate.getMonth());
                parsedTime.setDate(parsedDate.getDate());
                remindDateTime = parsedTime;
            }
        }

        if (voiceResultListener!=null){
            voiceResultListener.onGetVoiceResult(content, remindDateTime);
            dismissSelf();
        }
    }

    //动画处理
    private void revealFragment() {
        // Grows circle from scale 1 to getBgScaleFactor. Only at the end does the base turn white,
        // the circle hide, the controls show and the voice button reveal.
        float scaleFactor = getBgScaleFactor();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(circle, "scaleX", 1.0f, scaleFactor);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(circle, "scaleY", 1.0f, scaleFactor);
        AnimatorSet revealAnimator = new AnimatorSet();
        revealAnimator.setDuration(BG_ANIMATION_DURATION);
        revealAnimator.setInterpolator(new AccelerateInterpolator(1.4f));
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                whiteBase.setBackgroundColor(getResources().getColor(R.color.color_white));
                circle.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                tvTips.setVisibility(View.VISIBLE);
                tvTechProvider.setVisibility(View.VISIBLE);
                revealVoiceButton();
            }
        });
        revealAnimator.play(scaleX).with(scaleY);
        revealAnimator.start();
    }

    private void revealVoiceButton() {
        voiceButton.setVisibility(View.VISIBLE);
        AnimatorSet revealAnimator = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.animator.float_btn_reveal);
        revealAnimator.setDuration(BTN_ANIMATION_DURATION);
        revealAnimator.setTarget(voiceButton);
        revealAnimator.start();
    }

    private void hideVoiceButton() {
        AnimatorSet hideAnimator = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.animator.float_btn_hide);
        hideAnimator.setDuration(BTN_ANIMATION_DURATION);
        hideAnimator.setTarget(voiceButton);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                voiceButton.setVisibility(View.GONE);
            }
        });
        hideAnimator.start();
    }

    private void hideFragment() {
        // Reverses revealFragment. On start the base turns transparent, the circle reappears at
        // full scale and the controls hide. At the end the back stack is popped, unless the
        // fragment is already detached.
        final float scaleFactor = getBgScaleFactor();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(circle, "scaleX", scaleFactor, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(circle, "scaleY", scaleFactor, 1.0f);
        AnimatorSet hideAnimator = new AnimatorSet();
        hideAnimator.setInterpolator(new DecelerateInterpolator(1.4f));
        hideAnimator.setDuration(BG_ANIMATION_DURATION);
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                whiteBase.setBackgroundColor(getResources().getColor(R.color.transparent));
                circle.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                tvTips.setVisibility(View.GONE);
                tvTechProvider.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        hideAnimator.play(scaleX).with(scaleY);
        hideAnimator.start();
    }

    private float getBgScaleFactor() {
        // Divides the screen diagonal in pixels by dip2px of 1 dp. For 1080×1920 with dip2px
        // returning 3, the diagonal is about 2202.9 px and the factor about 734.3, so a 1 dp
        // extent scaled by it spans the diagonal.
        int screenWidth = DensityUtil.screenWidthInPix(getActivity());
        int screenHeight = DensityUtil.screenHeightInPix(getActivity());
        double scaledRadius = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        double originRadius = DensityUtil.dip2px(getActivity(), 1);

        return (float) (scaledRadius / originRadius);
    }

    public void setVoiceResultListener(VoiceResultListener voiceResultListener) {
        this.voiceResultListener = voiceResultListener;
    }

    /**
     * Implemented by the host to receive content and a reminder time. The time is null for plain
     * content and when the date or time is missing or fails to parse.
     */
    public interface VoiceResultListener{

        void onGetVoiceResult(String content, Date remindDateTime);
    }
}
