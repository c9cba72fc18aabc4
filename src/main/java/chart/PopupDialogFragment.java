package chart;

import common.PopupException;
import base.PopupListener;

import com.quanovio.coded4walking.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class is a helper that can quickly provide a popup with text and optional
 * buttons to the user. The user should instruct helper class and provide text
 * and labels for the attributes in the popup. The user should also provide
 * action numbers for each of the buttons. After user clicks any of the buttons
 * the parent activity's method
 * onDialogResult(int action, String reference, Bundle args, boolean checked) is invoked with given action
 * number and a reference string.
 * <p>
 * User should implement {@link PopupListener} at the parent activity
 */
public class PopupDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    // this interface is implemented by the class using this fragment.
    protected PopupListener listener;

    protected ImageView titleIcon;
    protected TextView titleView;
    protected TextView messageView;
    protected CheckBox checkBox;
    protected ProgressBar progressBar;

    protected Button positiveButton;
    protected Button negativeButton;
    protected Button neutralButton;

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The host context must implement PopupListener, otherwise this cast throws
        // ClassCastException on attach.
        listener = (PopupListener) context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Bundle b = getArguments();
        // Arguments are required; PopupBuilder.create always supplies them.
        if (b == null)
            throw new PopupException( getString( R.string.popup_missing_arguments ) );

        // set cancellable or not
        setCancelable( b.getBoolean( KEY_CANCELLABLE, false ) );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are released with the view. progressBar is left set.
        positiveButton = null;
        negativeButton = null;
        neutralButton = null;
        titleIcon = null;
        titleView = null;
        messageView = null;
        checkBox = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every click and cancel callback calls listener, so callbacks expect the fragment to
        // still be attached.
        listener = null;
    }

    @Override
    public void onSaveInstanceState( Bundle outBundle ) {
        super.onSaveInstanceState( outBundle );
        // progressBar is not cleared in onDestroyView, so it can still be read here.
        // onCreateDialog restores this value when a progress bar is requested.
        outBundle.putInt( KEY_PROGRESS, progressBar.getProgress() );
    }

    /**
     * This {@link ClickableSpan} extension executes an action at onDialogResult when clicked
     */
    private class LinkSpan extends ClickableSpan {
        private final int actionId;

        @Override
        public void onClick( View view ) {
            // call onDialogResult
            listener.onDialogResult( actionId, getArguments().getString( KEY_REFERENCE ), getArguments().getBundle( KEY_ARGS ), false );
        }

        private LinkSpan( int id ) {
            this.actionId = id;
        }
    }

    /**
     * This {@link DialogInterface.OnClickListener} implementation executes action {@link #actionId} at onDialogResult
     * and calls dismiss
     */
    private class ButtonListener implements DialogInterface.OnClickListener {
        private final int actionId;

        @Override
        public void onClick( DialogInterface dialogInterface, int i ) {
            // call onDialogResult
            listener.onDialogResult( actionId, getArguments().getString( KEY_REFERENCE ), getArguments().getBundle( KEY_ARGS ), checkBox.isChecked() );
            // The checkbox state is read in the callback above, before dismiss tears the view
            // down.
            dismiss();
        }

        private ButtonListener( int actionId ) {
            this.actionId = actionId;
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // get arguments
        final Bundle args = getArguments();
        if (args == null)
            throw new PopupException( getString( R.string.popup_missing_arguments ) );

        // prepare inflater and its view
        Activity activity = requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog becomes its parent through
        // setView.
        View v = inflater.inflate( R.layout.view_dlg, null );

        // get message view
        messageView = v.findViewById( R.id.textView );
        titleIcon = v.findViewById( R.id.dlg_icon );
        titleView = v.findViewById( R.id.dlg_title );
        progressBar = v.findViewById( R.id.progressBar );
        checkBox = v.findViewById( R.id.checkBox );

        // First set title attribute if it exists
        int titleIconId = args.getInt( KEY_TITLE_ICON, -1 );
        String titleStr = args.getString( KEY_TITLE_TEXT );

        if (titleIconId > 0) {
            titleIcon.setImageResource( titleIconId );
            titleView.setGravity( Gravity.START );
        }
        else {
            titleIcon.setVisibility( View.GONE );
            titleView.setGravity( Gravity.CENTER );
        }

        if (titleStr != null) {
            titleView.setText( titleStr );
        }
        else {
            titleView.setVisibility( View.GONE );
        }

        LinearLayout titleLayout = v.findViewById( R.id.dlg_title_layout );
        // The title row is hidden only when there is neither text nor an icon key. The icon key
        // defaults to -1 when it was never set.
        if (titleStr == null && titleIconId < 0) {
            titleLayout.setVisibility( View.GONE );
        }
        else {
            // Get background of the title view and set it up
            int titleColor = args.getInt( KEY_TITLE_BKG );
            if (titleColor > 0)
                titleLayout.setBackgroundResource( titleColor );
            titleLayout.setVisibility( View.VISIBLE );
        }

        // check if user needs visible progress bar or not
        if (args.getBoolean( KEY_PROGRESSBAR, false )) {
            // set style if exists
            int drawable = args.getInt( KEY_PROGRESSBAR_STYLE, -1 );
            // Only a positive resource id replaces the progress drawable, and the default is -1.
            if (drawable > 0)
                progressBar.setProgressDrawable( ContextCompat.getDrawable( activity, drawable ) );

            // set progress to saved progress or from zero
            if (savedInstanceState != null)
                progressBar.setProgress( savedInstanceState.getInt( KEY_PROGRESS, 0 ) );
            else
                progressBar.setProgress( 0 );

            progressBar.setVisibility( View.VISIBLE );
        }
        else
            progressBar.setVisibility( View.GONE );

        // if clickable span arrays are given, create clickable spans for given clickable
        // texts one by one, otherwise parse the message as html
        // set message to messageView
        String message = args.getString( KEY_MSG_TEXT );
        // With no message, messageView keeps whatever state the layout gives it.
        if (message != null) {
            // try to get clickable span arrays
            int[] spans = args.getIntArray( KEY_CLICKABLE_SPANS );
            int[] actions = args.getIntArray( KEY_CLICKABLE_SPANS_ACTIONS );
            // if there is no arrays, use just HTML
            if (spans == null || actions == null) {
                // and parse message text as an html text
                messageView.setText( Html.fromHtml( message ) );
            }
            else {
                // first, set same text to our new text to work on
                SpannableStringBuilder ss = new SpannableStringBuilder( message );
                // for each clickable string in the given spans array
                for (int i = 0; i < spans.length; i++) {
                    // get string related with the span
                    String spanString = getString( spans[i] );
                    // create a LinkSpan with action id and bounds
                    LinkSpan span = new LinkSpan( actions[i] );
                    // indexOf links only the first occurrence of each span string, and looks in
                    // the raw message rather than parsed HTML. A string that is absent gives -1,
                    // which makes setSpan throw. The actions array must be at least as long as
                    // spans, because entry i of one pairs with entry i of the other.
                    int start = message.indexOf( spanString );
                    int end = start + spanString.length();
                    ss.setSpan( span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
                // set text with clickable spans
                messageView.setText( ss );
            }

            // set movement method
            messageView.setMovementMethod( LinkMovementMethod.getInstance() );

            messageView.setVisibility( View.VISIBLE );
        }

        // if checkbox exists, show checkbox and set its text
        if (args.getBoolean( KEY_CHECKBOX, false )) {
            String checkBoxText = args.getString( KEY_CHECKBOX_TEXT );
            if (checkBoxText != null) {
                // A null checkbox text keeps the layout's own label.
                TextView checkView = v.findViewById( R.id.textCheckBox );
                checkView.setText( checkBoxText );
            }

            // by default it is unchecked. let if be set by the caller
            checkBox.setChecked( args.getBoolean( KEY_CHECKBOX_CHECKED, false ) );

        }
        else {
            // The whole checkbox row is hidden, but the field checkBox is still used by the click
            // handlers and reads unchecked.
            View checkLayout = v.findViewById( R.id.checkLayout );
            checkLayout.setVisibility( View.GONE );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setView( v );

        // create buttons if exists
        String btn3Text = args.getString( KEY_BUTTON3_TEXT );
        // The neutral button is built with a null listener. onShow replaces its click handler so
        // that it can keep the dialog open instead of always dismissing.
        if (btn3Text != null)
            builder.setNeutralButton( btn3Text, null );

        String btn2Text = args.getString( KEY_BUTTON2_TEXT );
        if (btn2Text != null)
            builder.setNegativeButton( btn2Text, new ButtonListener( args.getInt( KEY_BUTTON2_ACTION ) ) );

        String btn1Text = args.getString( KEY_BUTTON1_TEXT );
        if (btn1Text != null)
            builder.setPositiveButton( btn1Text, new ButtonListener( args.getInt( KEY_BUTTON1_ACTION ) ) );

        // create actual dialog
        Dialog dialog = builder.create();
        // prepare dialog
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // add this fragment as show listener for the dialog
        dialog.setOnShowListener( this );

        // return prepared dialog
        return dialog;
    }

    @Override
    public void onCancel( DialogInterface dialog ) {
        super.onCancel( dialog );

        // call onDialogResult with the cancel action
        Bundle b = getArguments();
        // Cancelling reports action -100 with the checkbox state always false, so listeners must
        // keep -100 apart from their own button action numbers.
        listener.onDialogResult( -100, b.getString( KEY_REFERENCE ), b.getBundle( KEY_ARGS ), false );
        dismiss();
    }

    @Override
    public void onShow( DialogInterface dialog ) {
        final Bundle args = getArguments();

        // get buttons
        AlertDialog d = (AlertDialog) dialog;
        // AlertDialog only provides its buttons once the dialog is shown, which is why they are
        // fetched and configured here rather than in onCreateDialog.
        positiveButton = d.getButton( DialogInterface.BUTTON_POSITIVE );
        negativeButton = d.getButton( DialogInterface.BUTTON_NEGATIVE );
        neutralButton = d.getButton( DialogInterface.BUTTON_NEUTRAL );

        // the neutral button handles its clicks itself, so it can keep the dialog open
        neutralButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                listener.onDialogResult( args.getInt( KEY_BUTTON3_ACTION ), args.getString( KEY_REFERENCE ), args.getBundle( KEY_ARGS ), checkBox.isChecked() );
                if (args.getBoolean( KEY_BUTTON3_HIDE_ON_CLICK, false ))
                    neutralButton.setVisibility( View.GONE );
                // An unset behaviour defaults to DISMISS_ON_CLICK. Any other stored value leaves
                // the dialog open after the callback.
                if (args.getInt( KEY_ON_BUTTON3_CLICK_BEHAVIOUR, DISMISS_ON_CLICK ) == DISMISS_ON_CLICK)
                    dismiss();
            }
        } );

        String btn1Text = args.getString( KEY_BUTTON1_TEXT );
        String btn2Text = args.getString( KEY_BUTTON2_TEXT );
        String btn3Text = args.getString( KEY_BUTTON3_TEXT );

        // hide button 1 if no button 1 arguments are specified. If progress bar is visible, always hide
        positiveButton.setVisibility( btn1Text != null && (progressBar.getVisibility()!= View.VISIBLE) ? View.VISIBLE : View.GONE );
        // hide button 2 if no button 2 arguments are specified
        negativeButton.setVisibility( btn2Text != null ? View.VISIBLE : View.GONE );
        // hide button 3 if no button 3 arguments are specified
        neutralButton.setVisibility( btn3Text != null ? View.VISIBLE : View.GONE );

    }


    // KEY VALUES
    private static final String KEY_CANCELLABLE                 = "com.quanovio.nqwlibrary.nqwpopup.KEY_CANCELLABLE";
    private static final String KEY_ARGS                        = "com.quanovio.nqwlibrary.nqwpopup.KEY_ARGS";
    private static final String KEY_REFERENCE                   = "com.quanovio.nqwlibrary.nqwpopup.KEY_REFERENCE";
    private static final String KEY_PROGRESS                    = "com.quanovio.nqwlibrary.nqwpopup.KEY_PROGRESS";
    private static final String KEY_PROGRESSBAR                 = "com.quanovio.nqwlibrary.nqwpopup.KEY_PROGRESSBAR";
    private static final String KEY_PROGRESSBAR_STYLE           = "com.quanovio.nqwlibrary.nqwpopup.KEY_PROGRESSBAR_STYLE";
    private static final String KEY_CLICKABLE_SPANS             = "com.quanovio.nqwlibrary.nqwpopup.KEY_CLICKABLE_SPANS";
    private static final String KEY_CLICKABLE_SPANS_ACTIONS     = "com.quanovio.nqwlibrary.nqwpopup.KEY_CLICKABLE_SPANS_ACTIONS";

    private static final String KEY_BUTTON1_TEXT                = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON1_TEXT";
    private static final String KEY_BUTTON1_ACTION              = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON1_ACTION";

    private static final String KEY_BUTTON2_TEXT                = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON2_TEXT";
    private static final String KEY_BUTTON2_ACTION              = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON2_ACTION";

    private static final String KEY_BUTTON3_TEXT                = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON3_TEXT";
    private static final String KEY_BUTTON3_ACTION              = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON3_ACTION";
    private static final String KEY_BUTTON3_HIDE_ON_CLICK       = "com.quanovio.nqwlibrary.nqwpopup.KEY_BUTTON3_HIDE_ON_CLICK";
    private static final String KEY_ON_BUTTON3_CLICK_BEHAVIOUR  = "com.quanovio.nqwlibrary.nqwpopup.KEY_ON_BUTTON3_CLICK_BEHAVIOUR";

    private static final String KEY_CHECKBOX                    = "com.quanovio.nqwlibrary.nqwpopup.KEY_CHECKBOX";
    private static final String KEY_CHECKBOX_TEXT               = "com.quanovio.nqwlibrary.nqwpopup.KEY_CHECKBOX_TEXT";
    private static final String KEY_CHECKBOX_CHECKED            = "com.quanovio.nqwlibrary.nqwpopup.KEY_CHECKBOX_CHECKED";

    private static final String KEY_MSG_TEXT         = "com.quanovio.nqwlibrary.nqwpopup.KEY_MSG_TEXT";
    private static final String KEY_TITLE_ICON       = "com.quanovio.nqwlibrary.nqwpopup.KEY_TITLE_ICON";
    private static final String KEY_TITLE_TEXT       = "com.quanovio.nqwlibrary.nqwpopup.KEY_TITLE_TEXT";
    private static final String KEY_TITLE_BKG        = "com.quanovio.nqwlibrary.nqwpopup.KEY_TITLE_BKG";

    /**
     * This is compared against KEY_ON_BUTTON3_CLICK_BEHAVIOUR and is also that key's default.
     */
    public static final int DISMISS_ON_CLICK = 2;

    /**
     * PopupDialogFragment is created using this builder safely
     * <p>
     * Users can also create DialogFragment directly, without using this builder
     */
    public static class PopupBuilder {

        private final Context context;
        private final Bundle arguments;

        /**
         * The caller's args are stored intact under KEY_ARGS and handed back unchanged on every
         * callback, together with the reference.
         */
        public PopupBuilder( Context context, String reference, Bundle args ) {
            this.context = context;
            // add reference to the argument bundle
            this.arguments = new Bundle();
            this.arguments.putBundle( KEY_ARGS, args );
            this.arguments.putString( KEY_REFERENCE, reference );
        }

        /**
         * clazz must be PopupDialogFragment or a subclass with a public no-argument constructor. A
         * missing constructor surfaces as PopupException, and the other reflection failures as
         * RuntimeException.
         */
        public PopupDialogFragment create( Class clazz ) {
            try {
                Constructor<PopupDialogFragment> constructor = clazz.getConstructor();
                PopupDialogFragment p = constructor.newInstance();
                // set arguments
                p.setArguments( arguments );
                return p;

            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
                throw new PopupException( e );
            }
            catch (InvocationTargetException e) {
                throw new RuntimeException( e );
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException( e );
            }
            catch (java.lang.InstantiationException e) {
                throw new RuntimeException( e );
            }

        }

        public PopupBuilder setPositiveButtonResource( int resId, int action ) {
            return setPositiveButton( context.getString( resId ), action );
        }

        public PopupBuilder setPositiveButton( String text, int action ) {
            // set button 1 (positive) arguments
            arguments.putString( KEY_BUTTON1_TEXT, text );
            arguments.putInt( KEY_BUTTON1_ACTION, action );
            return this;
        }

        public PopupBuilder setNegativeButtonResource( int resId, int action ) {
            return setNegativeButton( context.getString( resId ), action );
        }

        public PopupBuilder setNegativeButton( String text, int action ) {
            // set button 2 (negative) arguments
            arguments.putString( KEY_BUTTON2_TEXT, text );
            arguments.putInt( KEY_BUTTON2_ACTION, action );
            return this;
        }

        /**
         * When never called, the fragment reads false and is not cancellable.
         */
        public PopupBuilder setCancelable( boolean cancelable ) {
            arguments.putBoolean( KEY_CANCELLABLE, cancelable );
            return this;
        }

        public PopupBuilder setCheckBoxResource( int resId, boolean checked ) {
            return setCheckBox( context.getString( resId ), checked );
        }

        /**
         * Calling this also turns the checkbox on. Without it, the checkbox row is hidden.
         */
        public PopupBuilder setCheckBox( String text, boolean checked ) {
            arguments.putString( KEY_CHECKBOX_TEXT, text );
            arguments.putBoolean( KEY_CHECKBOX, true );
            arguments.putBoolean( KEY_CHECKBOX_CHECKED, checked );
            return this;
        }

        public PopupBuilder setMessage( String message ) {
            arguments.putString( KEY_MSG_TEXT, message );
            return this;
        }

        /**
         * A null iconId or bkgColor leaves its key unset, so the fragment shows no icon and no
         * background. A null title hides the title text.
         */
        public PopupBuilder setTitle( Integer iconId, String title, Integer bkgColor ) {
            if (iconId != null)
                // set icon
                arguments.putInt( KEY_TITLE_ICON, iconId );
            if (bkgColor != null)
                // set title bg
                arguments.putInt( KEY_TITLE_BKG, bkgColor );
            arguments.putString( KEY_TITLE_TEXT, title );
            return this;
        }
    }

}
