/*
 * Builds the sign-in screen entirely in code: a scrolling page with a brand row, a two-tab role
 * switch, and a white card holding the credential fields, error box, submit button and help links.
 * User actions go out through the Listener: a valid submit calls onSignIn with the current role,
 * and the register and help links call onOpenPage with a relative path. The host reports back
 * through showError and setBusy. chooseRole rewrites the card's text, links and password state for
 * the chosen tab. It finds several views by their child index in the card, so the order in which
 * the constructor adds children must stay as it is.
 */
package com.brarivex.transportcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Native sign-in form with agent and admin tabs. */
public final class NativePortalLoginView extends FrameLayout {
    /**
     * Callbacks to the host; the shown code does no network work itself. In onSignIn, role is
     * "agent" or "admin", username is trimmed, and neither value is empty.
     */
    public interface Listener {
        void onSignIn(String role, String username, String password);
        void onOpenPage(String path);
    }

    private static final int NAVY = Color.rgb(21, 49, 76);
    private static final int GOLD = Color.rgb(247, 184, 33);
    private static final int MUTED = Color.rgb(108, 127, 147);
    private static final int LINE = Color.rgb(224, 232, 239);
    private final Listener listener;
    private final Button agentTab; private final Button adminTab; private final EditText usernameInput;
    private final EditText passwordInput; private final Button submitButton; private final TextView errorMessage; private final LinearLayout card;
    /**
     * Current tab, set by chooseRole and sent as-is both in onSignIn and in the forgot-password
     * path.
     */
    private String role = "agent";
    /**
     * Whether the password is shown in plain text; flipped by the eye toggle and forced back to
     * false by chooseRole.
     */
    private boolean passwordVisible;

    public NativePortalLoginView(Context context, Listener listener) {
        super(context); this.listener = listener; setBackgroundColor(Color.rgb(243,246,250));
        // fillViewport makes the page at least as tall as the screen, so its CENTER gravity
        // centres short content vertically.
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true); addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout page = new LinearLayout(context); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER);
        page.setPadding(dp(18), dp(34), dp(18), dp(34)); scroll.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout brand = new LinearLayout(context); brand.setGravity(Gravity.CENTER);
        // getIdentifier returns 0 when the app's package has no mipmap of that name; the icon then
        // stays blank but keeps its 46dp slot.
        ImageView icon = new ImageView(context); int iconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()); if (iconId != 0) icon.setImageResource(iconId);
        brand.addView(icon, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout brandText = new LinearLayout(context); brandText.setOrientation(LinearLayout.VERTICAL); brandText.setPadding(dp(9),0,0,0);
        TextView wordmark = text("maaf.", 27, NAVY, true); wordmark.setLetterSpacing(-0.04f);
        TextView descriptor = text("TRANSPORT CONTROL", 9, MUTED, true); descriptor.setLetterSpacing(.14f);
        brandText.addView(wordmark); brandText.addView(descriptor); brand.addView(brandText);
        page.addView(brand, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        LinearLayout tabs = new LinearLayout(context); tabs.setGravity(Gravity.CENTER); tabs.setPadding(dp(4),dp(4),dp(4),dp(4));
        tabs.setBackground(round(Color.rgb(244,247,250), LINE, 24));
        // The tab strip has a fixed 280dp width rather than matching the page; its 4dp padding
        // lets the light pill show around the active tab.
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(dp(280), dp(50)); tabsParams.topMargin = dp(25); tabsParams.bottomMargin = dp(22);
        page.addView(tabs, tabsParams);
        // Zero width with weight 1 gives each tab half of the strip's inner width: 280dp minus 8dp
        // of padding leaves 136dp per tab.
        agentTab = tab("Agent"); adminTab = tab("Admin"); tabs.addView(agentTab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)); tabs.addView(adminTab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        agentTab.setOnClickListener(view -> chooseRole("agent")); adminTab.setOnClickListener(view -> chooseRole("admin"));

        // card is a field because chooseRole reads its children by index: 0 is the top row, 1 the
        // kicker, 4 the username label, and the links row is second from last.
        card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(24),dp(24),dp(24),dp(22));
        card.setBackground(round(Color.WHITE, LINE, 16)); card.setElevation(dp(5));
        page.addView(card, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL); card.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(50)));
        ImageView lock = new ImageView(context); lock.setImageDrawable(new LockDrawable()); lock.setContentDescription("Secure sign in"); lock.setBackground(round(Color.rgb(255,244,215),Color.TRANSPARENT,11)); lock.setPadding(dp(12),dp(12),dp(12),dp(12));
        // The empty spacer takes all leftover width with weight 1, pushing the register button to
        // the right edge.
        top.addView(lock, new LinearLayout.LayoutParams(dp(46),dp(46))); TextView spacer = new TextView(context); top.addView(spacer, new LinearLayout.LayoutParams(0,1,1f));
        TextView register = text("Register Now", 13, NAVY, true); register.setGravity(Gravity.CENTER); register.setPadding(dp(14),0,dp(14),0); register.setBackground(round(GOLD,Color.TRANSPARENT,8));
        register.setOnClickListener(view -> listener.onOpenPage("/agent/signup?app=1")); top.addView(register, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,dp(42)));

        TextView kicker = text("MAAF FIELD OPERATIONS", 12, Color.rgb(177,125,10), true); kicker.setLetterSpacing(.14f); LinearLayout.LayoutParams kickerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); kickerParams.topMargin = dp(22); card.addView(kicker, kickerParams);
        // The tags on the title and description are how chooseRole finds them with
        // findViewWithTag.
        TextView title = text("Agent Login", 29, NAVY, true); title.setTag("native-login-title"); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); titleParams.topMargin = dp(8); card.addView(title, titleParams);
        TextView description = text("Sign in with your agent account to continue to the card verification workspace.", 13, MUTED, false); description.setTag("native-login-description"); description.setLineSpacing(dp(4),1f); LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); descParams.topMargin = dp(7); descParams.bottomMargin = dp(20); card.addView(description, descParams);

        card.addView(label("Email address"), fieldLabelParams());
        usernameInput = field("name@organization.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); usernameInput.setSingleLine(true); usernameInput.setTag("native-login-email");
        LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(52)); usernameParams.topMargin = dp(6); card.addView(usernameInput, usernameParams);
        card.addView(label("Password"), fieldLabelParams());
        // The frame, not the EditText, draws the rounded border, so the eye button can sit inside
        // the same outline.
        FrameLayout passwordFrame = new FrameLayout(context); passwordFrame.setBackground(round(Color.WHITE, LINE, 8)); LinearLayout.LayoutParams pwParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(52)); pwParams.topMargin = dp(6); card.addView(passwordFrame, pwParams);
        // The 48dp right padding keeps typed text from running under the 46dp eye button placed at
        // the frame's end.
        passwordInput = field("Enter your password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); passwordInput.setSingleLine(true); passwordInput.setTag("native-login-password"); passwordInput.setBackgroundColor(Color.TRANSPARENT); passwordInput.setPadding(dp(12),0,dp(48),0); passwordFrame.addView(passwordInput, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // The eye cannot take focus, so tapping it leaves the keyboard with the password field,
        // and the toggle also calls requestFocus on the input. The toggle clamps the saved cursor
        // to the text length, so a selection start of -1 becomes 0.
        ImageButton eye = new ImageButton(context); eye.setBackgroundColor(Color.TRANSPARENT); eye.setFocusable(false); eye.setFocusableInTouchMode(false); eye.setPadding(dp(8), dp(8), dp(8), dp(8)); eye.setImageDrawable(new EyeDrawable()); eye.setContentDescription("Show password"); eye.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Toggles password visibility while keeping the cursor position.
        eye.setOnClickListener(view -> {int cursor = passwordInput.getSelectionStart(); passwordVisible = !passwordVisible; passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD)); passwordInput.setSelection(Math.max(0, Math.min(cursor, passwordInput.length()))); eye.setImageDrawable(new EyeDrawable(passwordVisible)); eye.setContentDescription(passwordVisible ? "Hide password" : "Show password"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) eye.setStateDescription(passwordVisible ? "Password visible" : "Password hidden"); passwordInput.requestFocus();});
        FrameLayout.LayoutParams eyeParams = new FrameLayout.LayoutParams(dp(46),LayoutParams.MATCH_PARENT,Gravity.END | Gravity.CENTER_VERTICAL); passwordFrame.addView(eye,eyeParams);
        // Starts empty and GONE, so it takes no space until showError is given non-empty text.
        errorMessage = text("", 12, Color.rgb(166,68,61), false); errorMessage.setPadding(dp(11),dp(9),dp(11),dp(9)); errorMessage.setBackground(round(Color.rgb(255,245,244),Color.rgb(243,211,207),7)); errorMessage.setVisibility(GONE); LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); errParams.topMargin = dp(10); card.addView(errorMessage, errParams);
        submitButton = new Button(context); submitButton.setText("Sign in"); submitButton.setTextColor(Color.WHITE); submitButton.setTextSize(15); submitButton.setTypeface(Typeface.DEFAULT,Typeface.BOLD); submitButton.setAllCaps(false); submitButton.setBackground(round(NAVY,Color.TRANSPARENT,8));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(54)); submitParams.topMargin=dp(18); card.addView(submitButton, submitParams);
        // Only the username is trimmed, so a password of spaces counts as non-empty and is sent
        // unchanged. On a valid submit the error is cleared and the button disabled before
        // onSignIn runs. It stays disabled until setBusy(false) is called, as chooseRole does.
        submitButton.setOnClickListener(view -> { String username=usernameInput.getText().toString().trim(); String password=passwordInput.getText().toString(); if (username.isEmpty() || password.isEmpty()) {showError("Enter your email and password."); return;} showError(""); setBusy(true); listener.onSignIn(role,username,password); });

        LinearLayout links = new LinearLayout(context); links.setGravity(Gravity.CENTER_VERTICAL); links.setPadding(0,dp(13),0,0); card.addView(links,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Both links take half the row by weight; verify is hidden on the admin tab, while forgot
        // keeps its half and stays right-aligned.
        TextView verify = text("Verify Email", 12, NAVY, true); verify.setOnClickListener(view -> listener.onOpenPage("/agent/verify-email/resend?app=1")); links.addView(verify,new LinearLayout.LayoutParams(0,dp(36),1f));
        // This listener is replaced by chooseRole, whose version builds the path from the current
        // role.
        TextView forgot = text("Forgot password?", 12, NAVY, true); forgot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); forgot.setOnClickListener(view -> listener.onOpenPage("/agent/forgot-password?app=1")); links.addView(forgot,new LinearLayout.LayoutParams(0,dp(36),1f));
        TextView security = text("✓   Sign out after use on shared devices", 11, MUTED, false); security.setGravity(Gravity.CENTER); LinearLayout.LayoutParams secParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(36)); secParams.topMargin=dp(5); card.addView(security,secParams);
        // Runs last because chooseRole reaches into views by index and through passwordInput's
        // parent, and all of them must already exist. It also applies the initial tab styling.
        chooseRole("agent");
    }

    /**
     * Null or empty text hides the box entirely (GONE); any other text shows it.
     */
    public void showError(String value) { errorMessage.setText(value); errorMessage.setVisibility(value==null || value.isEmpty() ? GONE : VISIBLE); }
    /**
     * Only the button changes; the fields stay editable while busy.
     */
    public void setBusy(boolean busy) { submitButton.setEnabled(!busy); submitButton.setText(busy ? "Signing in…" : "Sign in"); }

    /**
     * Applies a tab choice to every role-dependent part of the card. It runs from the constructor
     * and from both tab buttons, including a tap on the tab already selected, which still clears
     * the password.
     */
    private void chooseRole(String selectedRole) {
        // Any value other than "admin" is styled as the agent tab, but role keeps the exact value
        // passed in.
        role = selectedRole; boolean admin = "admin".equals(selectedRole);
        styleTab(agentTab, !admin); styleTab(adminTab, admin);
        // findViewWithTag searches this view and its descendants; the null checks make a missing
        // tag a no-op.
        TextView title = findViewWithTag("native-login-title"); if (title != null) title.setText(admin ? "Admin Login" : "Agent Login");
        TextView description = findViewWithTag("native-login-description"); if (description != null) description.setText(admin ? "Sign in with your administrator account to continue to the operations dashboard." : "Sign in with your agent account to continue to the card verification workspace.");
        // Keep the visible role context aligned with the selected tab.
        TextView kicker = (TextView) card.getChildAt(1); if (kicker != null) kicker.setText(admin ? "MAAF ADMINISTRATION" : "MAAF FIELD OPERATIONS");
        // Index 4 is the Email address label: the top row, kicker, title and description come
        // before it.
        TextView usernameLabel = (TextView) card.getChildAt(4); if (usernameLabel != null) usernameLabel.setText(admin ? "Email address or username" : "Email address");
        // On the admin tab the field drops the email variation so the keyboard suits plain
        // usernames; the hint changes to match.
        usernameInput.setInputType(admin ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)); usernameInput.setHint(admin ? "name@organization.com or username" : "name@organization.com");
        // Only agents have an agent registration workflow in this portal.
        View register = ((LinearLayout)card.getChildAt(0)).getChildAt(2); if (register != null) register.setVisibility(admin ? GONE : VISIBLE);
        // The links row is second from last because the security note is the card's final child;
        // index 0 in that row is the verify link.
        View verify = ((LinearLayout)card.getChildAt(card.getChildCount()-2)).getChildAt(0); if (verify != null) verify.setVisibility(admin ? GONE : VISIBLE);
        // The lambda reads the role field when clicked, not now, so on the admin tab it opens
        // "/admin/forgot-password?app=1".
        TextView forgot = (TextView) ((LinearLayout)card.getChildAt(card.getChildCount()-2)).getChildAt(1); if (forgot != null) forgot.setOnClickListener(view -> listener.onOpenPage("/" + role + "/forgot-password?app=1"));
        // Switching tabs discards the typed password, masks the field again and sets the eye to
        // match, hides any error and re-enables submit, even if a sign-in is pending.
        passwordInput.setText(""); passwordVisible = false; passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); showError(""); setBusy(false);
        // The eye is child 1 of the password frame, added after the input. Its icon and
        // descriptions are reset here because passwordVisible was just forced to false.
        ImageButton eye = (ImageButton) ((FrameLayout) passwordInput.getParent()).getChildAt(1); eye.setImageDrawable(new EyeDrawable(false)); eye.setContentDescription("Show password"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) eye.setStateDescription("Password hidden");
    }
    /**
     * Tabs start transparent; styleTab gives the active one its navy pill with the same 22dp
     * radius.
     */
    private Button tab(String text) { Button button=new Button(getContext()); button.setText(text); button.setTextSize(14); button.setAllCaps(false); button.setTypeface(Typeface.DEFAULT,Typeface.BOLD); button.setPadding(0,0,0,0); button.setBackground(round(Color.TRANSPARENT,Color.TRANSPARENT,22)); return button; }
    private void styleTab(Button button, boolean active){button.setTextColor(active?Color.WHITE:MUTED); button.setBackground(round(active?NAVY:Color.TRANSPARENT,Color.TRANSPARENT,22));}
    private TextView label(String value){return text(value,12,NAVY,true);}
    /**
     * Each field label gets a fresh params object with a 9dp gap above it.
     */
    private LinearLayout.LayoutParams fieldLabelParams(){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); params.topMargin=dp(9); return params;}
    private EditText field(String placeholder,int type){EditText input=new EditText(getContext()); input.setSingleLine(true); input.setTextSize(14); input.setTextColor(NAVY); input.setHintTextColor(Color.rgb(157,169,180)); input.setHint(placeholder); input.setInputType(type); input.setPadding(dp(12),0,dp(12),0); input.setBackground(round(Color.WHITE,LINE,8)); return input;}
    /**
     * setTextSize with a plain number is in sp, so these sizes scale with the user's font setting.
     */
    private TextView text(String value,int sp,int color,boolean bold){TextView view=new TextView(getContext()); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); return view;}
    /**
     * The radius is given in dp. A stroke of Color.TRANSPARENT means no border.
     */
    private GradientDrawable round(int fill,int stroke,int radius){GradientDrawable drawable=new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radius)); if(stroke!=Color.TRANSPARENT) drawable.setStroke(dp(1),stroke); return drawable;}
    /**
     * Converts dp to pixels by the screen density, rounded to the nearest pixel: 18dp at density
     * 2.75 is 49.5, which rounds to 50.
     */
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

    // Eye icon drawn in code; crossed out while the password is hidden.
    private final class EyeDrawable extends Drawable { private final boolean visible; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); EyeDrawable(boolean visible){this.visible=visible;} EyeDrawable(){this(false);} @Override public void draw(Canvas canvas){Rect bounds=getBounds(); float scale=Math.min(bounds.width(),bounds.height())/24f; canvas.save(); canvas.translate(bounds.centerX()-12*scale,bounds.centerY()-12*scale); canvas.scale(scale,scale); paint.setColor(Color.rgb(126,145,161)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); Path outline=new Path(); outline.moveTo(2,12); outline.cubicTo(4.4f,7.5f,8,5.2f,12,5.2f); outline.cubicTo(16,5.2f,19.6f,7.5f,22,12); outline.cubicTo(19.6f,16.5f,16,18.8f,12,18.8f); outline.cubicTo(8,18.8f,4.4f,16.5f,2,12); canvas.drawPath(outline,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,3,paint); if(!visible){paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); canvas.drawLine(4,20,20,4,paint);} canvas.restore(); } @Override public void setAlpha(int alpha){paint.setAlpha(alpha);} @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}

    /**
     * Draws a padlock in a 24 by 24 unit box, scaled by the smaller side of its bounds and
     * centred, so it stays square in any frame.
     */
    private final class LockDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas canvas) {
            // For a 66 by 60 pixel area, scale is 60/24 = 2.5, and the 24-unit box is shifted so
            // its centre meets the centre of the bounds.
            Rect bounds = getBounds(); float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            canvas.save(); canvas.translate(bounds.centerX() - 12 * scale, bounds.centerY() - 12 * scale); canvas.scale(scale, scale);
            // The gold colour is set again on each draw because the keyhole step below switches
            // the paint to the light tint.
            paint.setColor(Color.rgb(164, 119, 5)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.2f); paint.setStrokeCap(Paint.Cap.ROUND);
            // The shackle ends at y 10, just below the body's top edge at 9, so it joins the body
            // without a gap.
            Path shackle = new Path(); shackle.moveTo(7.5f, 10f); shackle.lineTo(7.5f, 8f); shackle.cubicTo(7.5f, 2.5f, 16.5f, 2.5f, 16.5f, 8f); shackle.lineTo(16.5f, 10f); canvas.drawPath(shackle, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(5.3f, 9f, 18.7f, 21f, 2f, 2f, paint);
            // The keyhole is painted in the lock's background tint over the filled body, so it
            // reads as a cut-out.
            paint.setColor(Color.rgb(255, 244, 215)); canvas.drawCircle(12f, 14f, 1.25f, paint); canvas.drawRoundRect(11.3f, 14.5f, 12.7f, 17.8f, .7f, .7f, paint);
            // Restoring undoes the translate and scale, so later drawing on the same canvas is
            // unaffected.
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * TRANSLUCENT because only the shape's pixels are painted and the rest of the bounds stays
         * see-through.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
