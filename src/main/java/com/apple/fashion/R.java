package com.apple.fashion;

public final class R {
    public static final class styleable {
        /** Attributes that can be used with a AppTheme.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #AppTheme_progressBarStyle com.apple.fashion:progressBarStyle}</code></td><td></td></tr>
    </table>
    @see #AppTheme_progressBarStyle
   */
  public static final int[] AppTheme = {
    0x7f010000
  };
  /**
          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
        
          <p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          @attr name com.apple.fashion:progressBarStyle
        */
        public static final int AppTheme_progressBarStyle = 0;
        /** Attributes that can be used with a CoverGridView.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #CoverGridView_android_horizontalSpacing android:horizontalSpacing}</code></td><td></td></tr>
    <tr><td><code>{@link #CoverGridView_android_verticalSpacing android:verticalSpacing}</code></td><td></td></tr>
    </table>
    @see #CoverGridView_android_horizontalSpacing
    @see #CoverGridView_android_verticalSpacing
   */
  public static final int[] CoverGridView = {
    0x01010114, 0x01010115
  };
  /**
    <p>Must be a dimension value, which is a floating point number appended with a
unit such as "<code>14.5sp</code>".
Available units are: px (pixels), dp (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), mm (millimeters).
    <p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
    @attr name android:horizontalSpacing
  */
  public static final int CoverGridView_android_horizontalSpacing = 0;
  /**
    <p>Must be a dimension value, which is a floating point number appended with a
unit such as "<code>14.5sp</code>".
Available units are: px (pixels), dp (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), mm (millimeters).
    <p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
    @attr name android:verticalSpacing
  */
  public static final int CoverGridView_android_verticalSpacing = 1;
  /** Attributes that can be used with a CoverTextView.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #CoverTextView_darkColor com.apple.fashion:darkColor}</code></td><td></td></tr>
    <tr><td><code>{@link #CoverTextView_defaultColor com.apple.fashion:defaultColor}</code></td><td></td></tr>
    <tr><td><code>{@link #CoverTextView_font com.apple.fashion:font}</code></td><td></td></tr>
    <tr><td><code>{@link #CoverTextView_highlightColor com.apple.fashion:highlightColor}</code></td><td></td></tr>
    </table>
    @see #CoverTextView_darkColor
    @see #CoverTextView_defaultColor
    @see #CoverTextView_font
    @see #CoverTextView_highlightColor
   */
  public static final int[] CoverTextView = {
    0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
  };
  /**
          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>rrggbb</i></code>", "<code>#<i>argb</i></code>",
or "<code>#<i>aarrggbb</i></code>".
          
        
          @attr name com.apple.fashion:darkColor
        */
        public static final int CoverTextView_darkColor = 3;
        /** 
          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>rrggbb</i></code>", "<code>#<i>argb</i></code>",
or "<code>#<i>aarrggbb</i></code>".
          
        
          @attr name com.apple.fashion:defaultColor
        */
        public static final int CoverTextView_defaultColor = 1;
        /** 
<p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
        
          @attr name com.apple.fashion:font
        */
        public static final int CoverTextView_font = 0;
        /**
          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>rrggbb</i></code>", "<code>#<i>argb</i></code>",
or "<code>#<i>aarrggbb</i></code>".
          
        
          @attr name com.apple.fashion:highlightColor
        */
        public static final int CoverTextView_highlightColor = 2;
        /** Attributes that can be used with a CoverView.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #CoverView_selector com.apple.fashion:selector}</code></td><td></td></tr>
    </table>
    @see #CoverView_selector
   */
  public static final int[] CoverView = {
    0x7f010001
  };
  /**
          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
        
          @attr name com.apple.fashion:selector
        */
        public static final int CoverView_selector = 0;
        /** Attributes that can be used with a ProgressBar.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #ProgressBar_indeterminate com.apple.fashion:indeterminate}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_indeterminateBehavior com.apple.fashion:indeterminateBehavior}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_indeterminateDrawable com.apple.fashion:indeterminateDrawable}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_indeterminateDuration com.apple.fashion:indeterminateDuration}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_indeterminateOnly com.apple.fashion:indeterminateOnly}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_interpolator com.apple.fashion:interpolator}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_max com.apple.fashion:max}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_maxHeight com.apple.fashion:maxHeight}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_maxWidth com.apple.fashion:maxWidth}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_minHeight com.apple.fashion:minHeight}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_minWidth com.apple.fashion:minWidth}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_mirrorForRtl com.apple.fashion:mirrorForRtl}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_progress com.apple.fashion:progress}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_progressDrawable com.apple.fashion:progressDrawable}</code></td><td></td></tr>
    <tr><td><code>{@link #ProgressBar_secondaryProgress com.apple.fashion:secondaryProgress}</code></td><td></td></tr>
    </table>
    @see #ProgressBar_indeterminate
    @see #ProgressBar_indeterminateBehavior
    @see #ProgressBar_indeterminateDrawable
    @see #ProgressBar_indeterminateDuration
    @see #ProgressBar_indeterminateOnly
    @see #ProgressBar_interpolator
    @see #ProgressBar_max
    @see #ProgressBar_maxHeight
    @see #ProgressBar_maxWidth
    @see #ProgressBar_minHeight
    @see #ProgressBar_minWidth
    @see #ProgressBar_mirrorForRtl
    @see #ProgressBar_progress
    @see #ProgressBar_progressDrawable
    @see #ProgressBar_secondaryProgress
   */
  public static final int[] ProgressBar = {
    0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
    0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
    0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
    0x7f010012, 0x7f010013, 0x7f010014
  };
  /**
          Defines the maximum value the progress can take.
          <p>Must be an integer value, such as "<code>100</code>".
          
        
          @attr name com.apple.fashion:max
        */
        public static final int ProgressBar_max = 0;
        /**
          Defines the default progress value, between 0 and max.
          <p>Must be an integer value, such as "<code>100</code>".
          
        
          @attr name com.apple.fashion:progress
        */
        public static final int ProgressBar_progress = 1;
        /**
          Defines the secondary progress value, between 0 and max.
This progress is drawn between the primary progress marker and
the background. It can have its own Drawable progress representation.
          <p>Must be an integer value, such as "<code>100</code>".
          
        
          @attr name com.apple.fashion:secondaryProgress
        */
        public static final int ProgressBar_secondaryProgress = 2;
        /**
          Allows to enable the indeterminate mode. In this mode the progress
bar plays an infinite looping animation.
          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          
        
          @attr name com.apple.fashion:indeterminate
        */
        public static final int ProgressBar_indeterminate = 3;
        /**
          Allows to enable the indeterminate mode. In this mode, only the
indeterminate progress drawable is used.
          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          
        
          @attr name com.apple.fashion:indeterminateOnly
        */
        public static final int ProgressBar_indeterminateOnly = 4;
        /**
          Drawable used for the indeterminate mode.
          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>rrggbb</i></code>", "<code>#<i>argb</i></code>",
or "<code>#<i>aarrggbb</i></code>".
This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          
        
          @attr name com.apple.fashion:indeterminateDrawable
        */
        public static final int ProgressBar_indeterminateDrawable = 5;
        /**
          Drawable used for the progress mode.
          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>rrggbb</i></code>", "<code>#<i>argb</i></code>",
or "<code>#<i>aarrggbb</i></code>".
This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          
        
          @attr name com.apple.fashion:progressDrawable
        */
        public static final int ProgressBar_progressDrawable = 6;
        /**
          Duration of the indeterminate animation.
          <p>Must be an integer value, such as "<code>100</code>".
          
        
          @attr name com.apple.fashion:indeterminateDuration
        */
        public static final int ProgressBar_indeterminateDuration = 7;
        /**
          Defines how the indeterminate mode should behave when the progress
reaches max.
          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>repeat</code></td><td>1</td><td> </td></tr>
<tr><td><code>cycle</code></td><td>2</td><td> </td></tr>
</table>
          
        
          @attr name com.apple.fashion:indeterminateBehavior
        */
        public static final int ProgressBar_indeterminateBehavior = 8;
        /** 
          @attr name com.apple.fashion:minWidth
        */
        public static final int ProgressBar_minWidth = 9;
        /** 
          @attr name com.apple.fashion:maxWidth
        */
        public static final int ProgressBar_maxWidth = 10;
        /**
          @attr name com.apple.fashion:minHeight
        */
        public static final int ProgressBar_minHeight = 11;
        /** 
          @attr name com.apple.fashion:maxHeight
        */
        public static final int ProgressBar_maxHeight = 12;
        /** 
          @attr name com.apple.fashion:interpolator
        */
        public static final int ProgressBar_interpolator = 13;
        /** 
          @attr name com.apple.fashion:mirrorForRtl
        */
        public static final int ProgressBar_mirrorForRtl = 14;
    };
}
