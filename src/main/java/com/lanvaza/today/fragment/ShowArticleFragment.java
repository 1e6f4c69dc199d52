/*
 * Shows one article in a WebView inside a scroll view. Arguments carry a position number, an
 * ArticleContent and a card id; onCreate reads them, and onCreateView binds the views and calls
 * initWidgets. initWidgets either renders the article's inline HTML wrapped in a styled page or
 * asks the parse service for content, with a progress dialog shown until a result, a page finish
 * or an error arrives. A number of 0 hides the position label, the share menu and the bottom bar;
 * a nonzero number shows them. Previous/next taps ask the host ShowArticlesActivity to switch
 * pages, and scrolling slides the bottom bar and toggles the action bar.
 */
package com.lanvaza.today.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.nineoldandroids.view.ViewHelper;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.HeadLines;
import com.lanvaza.client.model.Pocket;
import com.lanvaza.client.model.User;
import com.lanvaza.client.response.ParseData;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.today.ApiConfig;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.ShowArticlesActivity;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.util.StringUtil;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShowArticleFragment extends Fragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	public static final String EXTRA_NUMBER="extra_number";
	public static final String EXTRA_ARTICLE="extra_article";
	public static final String EXTRA_CARD_ID="extra_card_id";

	@InjectView(R.id.content)
	WebView webContent;
	@InjectView(R.id.number)
	TextView txtNumber;
	@InjectView(R.id.url)
	TextView txtUrl;
	@InjectView(R.id.container)
	NotifyingScrollView container;
	@InjectView(R.id.bottom_bar)
	View bottomBar;
	@InjectView(R.id.title)
	TextView title;
	@InjectView(R.id.previous)
	Button btnPrevious;
	@InjectView(R.id.next)
	Button btnNext;
	@InjectView(R.id.place_holder)
	View placeHolder;

	/**
	 * Drives the UI: 0 means no position label, no share menu and no bottom bar.
	 */
	private int number;
	private ArticleContent articleContent;
	private String cardId;

	private ProgressDialog progressDialog;

	/**
	 * Putting the values in the arguments Bundle lets the framework recreate the fragment with the
	 * same data; the article goes in through putSerializable, which is why ArticleContent is
	 * Serializable.
	 */
	public static ShowArticleFragment newInstance(int number,ArticleContent article,String cardId) {
		ShowArticleFragment fragment = new ShowArticleFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_NUMBER, number);
		args.putSerializable(EXTRA_ARTICLE,article);
		args.putString(EXTRA_CARD_ID,cardId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can re-instantiate them;
	 * all data arrives through the arguments instead.
	 */
	public ShowArticleFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: number 0, articleContent and cardId
		// null.
		if (getArguments() != null) {
			number = getArguments().getInt(EXTRA_NUMBER);
			articleContent = (ArticleContent) getArguments().getSerializable(EXTRA_ARTICLE);
			cardId=getArguments().getString(EXTRA_CARD_ID);
		}
		// The options menu is only requested for a nonzero number, and onCreateOptionsMenu checks
		// the same condition before inflating.
		if(number!=0){
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_show_article, container, false);
		// Binding must come before initWidgets, which reads every injected field.
		ButterKnife.inject(this,root);
		initWidgets();
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(number!=0){
			inflater.inflate(R.menu.show_articles_menu,menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared text is the title, a newline, then the share URL for this card with "/" and
		// number minus one appended; for example, shown number 3 yields a link ending in "/2". The
		// user id comes from the object stored under "user" in preferences.
		if(item.getItemId()==R.id.menu_share){
			User user=(User)MainApp.PREF_UTIL.getObject("user", User.class);
			Intent it = new Intent();
			it.setAction(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, articleContent.title+"\n"+ApiConfig.shareUrl(user._id,"articles",cardId)+"/"+(number-1));
			it.setType("text/plain");
			startActivity(Intent.createChooser(it,getResources().getText(R.string.send_to)));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the listeners the injector installs on both buttons. The host activity is cast to
	 * ShowArticlesActivity; switchPage(false) goes to the previous page, switchPage(true) to the
	 * next.
	 */
	@OnClick({R.id.previous,R.id.next})
	public void onClick(View v){
		if(v.getId()==R.id.previous){
			((ShowArticlesActivity)getActivity()).switchPage(false);
		}else if(v.getId()==R.id.next){
			((ShowArticlesActivity)getActivity()).switchPage(true);
		}
	}

	private void initWidgets(){
		webContent.getSettings().setBuiltInZoomControls(false);
		// Both callbacks dismiss the dialog, so a page loaded by URL after a "false" parse result,
		// or any load error, still ends the wait.
		webContent.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dismissProgressDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissProgressDialog();
			}
		});

		if(number!=0){
			txtNumber.setText(String.valueOf(number));
		}else{
			txtNumber.setVisibility(View.GONE);
		}

		title.setText(articleContent.title);
		// The URI is parsed only to show its host; on a syntax error the label keeps whatever text
		// the layout gives it.
		try {
			URI uri=new URI(articleContent.url);
			txtUrl.setText(uri.getHost());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if(number!=0){
			bottomBar.setVisibility(View.VISIBLE);
		}

		// The bottom bar is passed as the footer the listener slides while scrolling.
		container.setOnScrollChangedListener(new ContentScrollViewOnScrollChangedListener(bottomBar));
		container.setOverScrollEnabled(false);

		// Inline content wins over the URL. Blank or null content goes through the parse service,
		// which falls back to loading the page itself.
		if(StringUtil.isNotBlank(articleContent.content)){
			String html = processContent(articleContent.content);
			// A null base URL means relative links and images in the content are not resolved
			// against the article's own address.
			webContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}else {
			parseArticleContent(articleContent.url);
		}
	}

	private void parseArticleContent(final String url){
		// The dialog is created on first use and then reused on later calls.
		if(progressDialog==null){
			progressDialog = new ProgressDialog(getActivity());
		}
		progressDialog.setMessage(getString(R.string.msg_please_wait));
		progressDialog.show();
		TodayApi todayApi= TodayRestClient.getInstance().provideTodayApi();
		// The request runs on the io scheduler and its result is delivered on the main thread,
		// because the WebView may only be touched there.
		todayApi.parseArticle(url)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe((ParseData parseData) -> {
                    // The literal string "false" in content is the service's no-result marker; the
                    // WebView then loads the original URL itself. A request error only dismisses
                    // the dialog, leaving the WebView empty.
                    if ("false".equals(parseData.content)) {
                        webContent.loadUrl(url);
                    } else {
                        String html = processContent(parseData.content);
                        webContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                    // Dismissed as soon as loading starts; the WebViewClient callbacks dismiss
                    // again later, which does no harm.
                    dismissProgressDialog();
                }, throwable -> dismissProgressDialog());
	}

	/**
	 * Wraps an HTML body fragment in a full document with a fixed viewport that disables user zoom
	 * and an embedded stylesheet; origin is inserted as is, without escaping.
	 */
	private String processContent(String origin){
		// Among other rules, the stylesheet caps image width at 100% with automatic height, so
		// images shrink to fit the screen.
		String style = "html{color:#383838;background:#fff;-webkit-text-size-adjust:100%;-ms-text-size-adjust:100%;text-rendering:optimizelegibility;-moz-osx-font-smoothing:grayscale;-webkit-font-smoothing:grayscale}html.borderbox *,html.borderbox :after,html.borderbox :before{-moz-box-sizing:border-box;-webkit-box-sizing:border-box;box-sizing:border-box}article,aside,blockquote,body,button,code,dd,details,dl,dt,fieldset,figcaption,figure,footer,form,h1,h2,h3,h4,h5,h6,header,hr,input,legend,li,menu,nav,ol,p,pre,section,td,textarea,th,ul{margin:0;padding:0}article,aside,details,figcaption,figure,footer,header,menu,nav,section{display:block}audio,canvas,video{display:inline-block}body,button,input,select,textarea{font:400 1em/1.8 Avenir,Microsoft Yahei,Hiragino Sans GB,Microsoft Sans Serif,WenQuanYi Micro Hei,sans-serif}body{padding:1.3em}button,input{line-height:normal}button::-moz-focus-inner,input::-moz-focus-inner{padding:0;border:0}table{border-collapse:collapse;border-spacing:0}fieldset,img{border:0}img{-ms-interpolation-mode:bicubic}iframe{display:block}blockquote{position:relative;color:#999;font-weight:300;font-family:Avenir,'Helvetica Neue','Microsoft Yahei','Hiragino Sans GB','Microsoft Sans Serif','WenQuanYi Micro Hei',sans-serif;border-left:1px solid #1abc9c;padding-left:1em;margin:1em 3em 1em 2em}@media only screen and (max-width:640px){blockquote{margin:1em 0}}abbr,acronym{border-bottom:1px dotted;font-variant:normal}abbr{cursor:help}del{text-decoration:line-through}address,caption,cite,code,dfn,em,th,var{font-style:normal;font-weight:400}caption,th{text-align:left}q:after,q:before{content:''}sub,sup{font-size:75%;line-height:0;position:relative}:root sub,:root sup{vertical-align:baseline}sup{top:-.5em}sub{bottom:-.25em}a,ins{text-decoration:none}u{text-decoration:underline}mark{background:#fffdd1;border-bottom:1px solid #ffedce;padding:2px;margin:0 5px}code,pre,pre tt{font-family:Courier,'Courier New',monospace}pre{background:#f8f8f8;border:1px solid #ddd;padding:1em 1.5em;display:block;overflow:auto;-webkit-overflow-scrolling:touch}hr{border:none;border-bottom:1px solid #cfcfcf;height:10px}figcaption,small{font-size:.9em;color:#888}b,strong{font-weight:700;color:#000}[draggable]{cursor:move}.clearfix:after,.clearfix:before{content:\"\";display:table}.clearfix:after{clear:both}.clearfix{zoom:1}.textwrap,.textwrap td,.textwrap th{word-wrap:break-word;word-break:break-all}.textwrap-table{table-layout:fixed}.serif{font-family:Palatino,Optima,Georgia,serif}blockquote,dl,form,hr,ol,p,pre,table,ul{margin-bottom:1.8em}h1,h2,h3,h4,h5,h6{font-family:'Helvetica Neue','Microsoft Yahei','Hiragino Sans GB','Microsoft Sans Serif','WenQuanYi Micro Hei',sans-serif;font-weight:200;color:#000;margin-bottom:.4em;line-height:1.5}h1{font-size:2em}h2{font-size:1.8em}h3{font-size:1.6em}h4{font-size:1.4em}h5,h6{font-size:1.2em}ul{margin-left:1.3em;list-style:disc}ol{list-style:decimal;margin-left:1.9em}li ol,li ul{margin-top:0;margin-bottom:0;margin-left:2em}li ul{list-style:circle}table td,table th{border:1px solid #ddd;padding:.5em 1em;color:#666}table th{background:#fbfbfb}table thead th{background:#f1f1f1}table caption{border-bottom:none}::-moz-selection{background:#08c;color:#fff}::selection{background:#08c;color:#fff}caption,em,legend{color:#000;font-weight:inherit}img{max-width:100%;height:auto!important;width:auto!important}";
		StringBuilder builder=new StringBuilder();
		builder.append("<!DOCTYPE HTML>\n")
				.append("<html>\n")
				.append("<head>\n")
				.append("<meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1, minimum-scale=1, user-scalable=no, width=device-width, minimal-ui\">\n")
				.append("<style>")
				.append(style)
				.append("</style></head>\n")
				.append("<body>")
				.append(origin)
				.append("</body>");
		return builder.toString();
	}

	private void setActionbarVisibility(boolean visible) {
		ActionBar actionBar=((ActionBarActivity)getActivity()).getSupportActionBar();
		if(visible) {
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}

	/**
	 * The null check covers the inline-content path, where no dialog was ever created but the
	 * WebViewClient callbacks still call this.
	 */
	private void dismissProgressDialog(){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	// Slides the footer out of view while scrolling down and shows the action bar only while scrolling up
	private class ContentScrollViewOnScrollChangedListener implements NotifyingScrollView.OnScrollChangedListener {
		/**
		 * Running offset in pixels, kept between -mMinFooterTranslation and 0; the footer is
		 * translated down by its negation.
		 */
		private View footerView;
		private int mFooterDiffTotal = 0;
		private int mMinFooterTranslation;

		public ContentScrollViewOnScrollChangedListener(View footerView) {
			this.footerView = footerView;
			// Maximum slide distance: 100dp converted to pixels for this screen.
			mMinFooterTranslation = DensityUtil.dip2px(getActivity(), 100.0F);
		}

		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			// diff is positive when scrolling up and negative when scrolling down. Example with a
			// 300px limit: scrolling down 120 from 0 gives -120 (footer 120px lower); another 250
			// down clamps to -300; then 50 up gives -250.
			int diff = (oldt-t);
			if(diff <= 0) {
				mFooterDiffTotal = Math.max(mFooterDiffTotal + diff, -mMinFooterTranslation);
			} else {
				mFooterDiffTotal = Math.min(Math.max(mFooterDiffTotal + diff, -mMinFooterTranslation), 0);
			}
			ViewHelper.setTranslationY(footerView, -mFooterDiffTotal);
			// The action bar shows only while t is decreasing; an equal t also hides it.
			setActionbarVisibility(t < oldt);
		}
	}

	/**
	 * Holds the fields the fragment displays, filled from either of two source models;
	 * Serializable so it can travel in the arguments Bundle.
	 */
	public static class ArticleContent implements Serializable{
		public String url;
		public String title;
		public String image;
		public String content;

		/**
		 * The Pocket source never sets content, so these articles always load through the parse
		 * service. The image stays null when the pocket has none.
		 */
		public ArticleContent(Pocket pocket){
			this.url=pocket.given_url;
			this.title=pocket.given_title;
			if(pocket.image!=null){
				this.image=pocket.image.src;
			}
		}

		/**
		 * Headline articles carry text as content, so they render inline whenever that text is not
		 * blank.
		 */
		public ArticleContent(HeadLines.Article article){
			this.url=article.page_link;
			this.title=article.title;
			this.image=article.image_link;
			this.content=article.text;
		}
	}
}
