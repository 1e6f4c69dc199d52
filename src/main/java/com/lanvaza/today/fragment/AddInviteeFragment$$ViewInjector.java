/*
 * Binds AddInviteeFragment's annotated fields to views found in the given source and routes clicks
 * from five views to the fragment's onClick. inject must run after the fragment's layout is
 * inflated; reset later drops the view references.
 */
package com.lanvaza.today.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.android.ex.chips.RecipientEditTextView;
import com.lanvaza.today.R;

public class AddInviteeFragment$$ViewInjector
{
  /**
   * Looks up each required view in source by id and stores it in the fragment's package-visible
   * field, casting where the field type is narrower than View. It then gives five clickable views
   * a listener that forwards to the single target.onClick, which tells them apart by view id. The
   * description string names the field or method in the error that ButterKnife raises when a view
   * is missing.
   */
  public static void inject(ButterKnife.Finder finder, final AddInviteeFragment target, Object source)
  {
    target.recipientEditTextView = ((RecipientEditTextView)finder.findRequiredView(source, R.id.recipientEditTextView, "field 'recipientEditTextView'"));
    target.progressBar = finder.findRequiredView(source, R.id.progressbar, "field 'progressBar'");
    target.indicatorRecent = finder.findRequiredView(source, R.id.indicator_recent, "field 'indicatorRecent'");
    target.indicatorAll = finder.findRequiredView(source, R.id.indicator_all, "field 'indicatorAll'");
    target.viewpager = ((ViewPager)finder.findRequiredView(source, R.id.viewpager, "field 'viewpager'"));
    finder.findRequiredView(source, R.id.tab_recent, "method 'onClick'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onClick(view);
      }
    });
    finder.findRequiredView(source, R.id.tab_all, "method 'onClick'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onClick(view);
      }
    });
    finder.findRequiredView(source, R.id.back, "method 'onClick'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onClick(view);
      }
    });
    finder.findRequiredView(source, R.id.add, "method 'onClick'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onClick(view);
      }
    });
    finder.findRequiredView(source, R.id.layout_contacts, "method 'onClick'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onClick(view);
      }
    });
  }
  
  /**
   * Clears only the field references; the click listeners stay attached to the views themselves.
   */
  public static void reset(AddInviteeFragment target)
  {
    target.recipientEditTextView = null;
    target.progressBar = null;
    target.indicatorRecent = null;
    target.indicatorAll = null;
    target.viewpager = null;
  }
}
