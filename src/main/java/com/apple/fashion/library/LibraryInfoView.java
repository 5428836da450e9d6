/*
 * Linear layout that turns two optional child text views into HTML text whose links call back into
 * a listener instead of opening a browser. onFinishInflate finds each child, enables link clicks
 * and passes its string resource to setTextViewHTML. That method parses the HTML and swaps every
 * URL span for a clickable span through makeLinkClickable. The listener is read only when a link
 * is tapped, so it may be set before or after inflation.
 */
package com.apple.fashion.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apple.fashion.R;

public class LibraryInfoView extends LinearLayout
{
    public interface OnLinkClickListener
    {
        void onClick(String url);
    }

    public LibraryInfoView(Context context)
    {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener)
    {
        _onLinkClickListener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        _signInTextView = (TextView)findViewById(R.id.library_info_sign_in);
        // Either child may be absent from the inflated layout; its text is then left alone.
        if (_signInTextView != null)
        {
            // Without a link movement method, taps on the clickable spans are not delivered.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String signInFormat =
                getResources().getString(R.string.library_info_sign_in);

            setTextViewHTML(_signInTextView, signInFormat);
        }

        _learnMoreTextView = (TextView)findViewById(R.id.library_info_learn_more);
        if (_learnMoreTextView != null)
        {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String learnMoreFormat =
                getResources().getString(R.string.library_info_learn_more);

            setTextViewHTML(_learnMoreTextView, learnMoreFormat);
        }
    }

    protected void setTextViewHTML(TextView textView, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        // Copied into a builder because the spans must be replaced, not just read.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls =
            strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }

        textView.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                // With no listener set, a tap does nothing.
                if (_onLinkClickListener != null)
                {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // Keeps the link color from the default drawing but removes the underline.
                ds.setUnderlineText(false);
            }
        };

        // The new span takes the same range and flags, and the URL span is removed so only the
        // listener handles the tap.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private TextView _learnMoreTextView;
    private TextView _signInTextView;
    private OnLinkClickListener _onLinkClickListener;

}
