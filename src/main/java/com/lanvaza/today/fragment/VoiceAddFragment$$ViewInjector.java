/*
 * Binds the views of a VoiceAddFragment's layout to the fragment's package-visible fields and
 * connects the close button to the fragment's onClick. reset clears the same nine fields. inject
 * must run before the fragment uses any of these views, and reset drops the references afterward.
 */
package com.lanvaza.today.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class VoiceAddFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.VoiceAddFragment target, Object source) {
    View view;
    // Each lookup passes a description that names the field. findRequiredView uses it in the error
    // it raises when the id is absent from source, so a missing view fails here rather than later
    // as a null.
    view = finder.findRequiredView(source, R.id.circle, "field 'circle'");
    target.circle = view;
    view = finder.findRequiredView(source, R.id.white_base, "field 'whiteBase'");
    target.whiteBase = view;
    view = finder.findRequiredView(source, R.id.btn_voice, "field 'voiceButton'");
    target.voiceButton = view;
    view = finder.findRequiredView(source, R.id.btn_close, "field 'closeButton' and method 'onClick'");
    target.closeButton = view;
    // The listener captures target and passes on the clicked view, so the fragment's switch on the
    // view id decides what the tap does.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.onClick(clicked);
        }
      });
    target.tvTips = (TextView) finder.findRequiredView(source, R.id.tv_tips, "field 'tvTips'");
    target.tvTechProvider = (TextView) finder.findRequiredView(source, R.id.tech_provider, "field 'tvTechProvider'");
    target.outCircle = finder.findRequiredView(source, R.id.voice_out_circle, "field 'outCircle'");
    target.middleCircle = finder.findRequiredView(source, R.id.voice_middle_circle, "field 'middleCircle'");
    target.recognizingCircle = finder.findRequiredView(source, R.id.recognizing_circle, "field 'recognizingCircle'");
  }

  public static void reset(com.lanvaza.today.fragment.VoiceAddFragment target) {
    target.circle = null;
    target.whiteBase = null;
    target.voiceButton = null;
    target.closeButton = null;
    target.tvTips = null;
    target.tvTechProvider = null;
    target.outCircle = null;
    target.middleCircle = null;
    target.recognizingCircle = null;
  }
}
