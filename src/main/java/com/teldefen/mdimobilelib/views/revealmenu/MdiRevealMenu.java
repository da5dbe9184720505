/*
 * Attaches a sliding side menu to an activity and keeps the activity's action bar in step with
 * whether the menu is open. The constructor first sets per-app Boolean flags from the package name
 * in getPackageName. It then parses the XML configuration into a closed style (rightArea) and an
 * open style (leftArea), inflates a flag-specific action bar layout, and puts a
 * MdiRevealMenuFragment into a LinearLayout set as the menu. The open and close callbacks rerun
 * _applyActionBarStyle, which picks one style set by isMenuShowing(), and report to the delegate.
 * Taps on the bar toggle the menu after 150 ms and also count toward a five-tap debug gesture. The
 * flags are unboxed in parsing and styling, so getPackageName must run before either.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as its own open, opened, close and closed listener and as the click listener
 * for the action bar views it finds.
 */
public class MdiRevealMenu  extends SlidingMenu implements SlidingMenu.OnOpenListener,
        SlidingMenu.OnOpenedListener,
        SlidingMenu.OnCloseListener,
        SlidingMenu.OnClosedListener, View.OnClickListener{

    // -------------------------------------------------
    // Private properties
    // -------------------------------------------------
    protected Activity _mainActivity;
    /**
     * Gets lifecycle notifications, which are null-checked, and button engagements for the home
     * icon and the debug gesture.
     */
    protected IMdiRevealMenuDelegate _delegate;

    /**
     * Configuration root; rightArea and leftArea are read without null checks, topItems is
     * optional.
     */
    private XmlDom _xmlData;
    /**
     * Unboxed in loadImage: true reads drawables by name, false reads files under _imageFolder.
     */
    private Boolean _loadImagesFromRes;
    /**
     * Both fields point to the new fragment after each successful updateMenuItems; navigateUp and
     * the close path work through currentMenuFragment.
     */
    public MdiRevealMenuFragment currentMenuFragment;
    public MdiRevealMenuFragment topMenuFragment;
    private ActionBar _actionBar;
    public LinearLayout menuLayout;
    
    /**
     * Debug gesture state: taps counted, maximum gap in ms between counted taps, and the count
     * that fires the debug menu.
     */
    private int _debugClickCount = 0;
    private int _debugClickThreshold = 1300;
    private int _debugNumClicksNeeded = 5;
    private String _filter;
    /**
     * Set in the constructor to the app's files directory plus "/mdiDynamicConfig".
     */
    private File _imageFolder;
    /**
     * Static, so it is shared by every instance and overwritten by each constructor call.
     */
    public static String appPackageName;
    /**
     * Set by getPackageName; each flag matches a different package name, so at most one of them is
     * true.
     */
    public Boolean isNCLottery;
    public Boolean isNMLottery;
    public Boolean isTelraRa;
    public Boolean isGALottery;
    public Boolean isNDLottery;
    public Boolean isNYLottery;
    public Boolean isSCELLottery;
    public Boolean isPRLottery;
    public String nmAppLogoName;
    public String nmAppLogoLinkUri;
    public String nmAppLogoIcon;
    /**
     * Raw rightArea bgColor and fontColor text, kept alongside the parsed values.
     */
    public String bgColor;
    public String fontColor;
    /**
     * Set to false only when the NM flag is on; otherwise it keeps its default of false.
     */
    boolean revealMenu;
    // message cloud views for Salesforce apps
    public RelativeLayout cloudPageLay;
    public TextView msgBox;
    public TextView badgeNumber;
    /**
     * Asset file name passed to FontAwesomeManager.getTypeface.
     */
    public final static String FONTAWESOME = "fontawesome-webfont.ttf";

    // Colors and styles for the action bar
    private MdiColorInfo _actionBarColor = null;
    /**
     * Open-menu background, from leftArea; _actionBarColor above is the closed-menu one from
     * rightArea.
     */
    public MdiColorInfo _actionBarColorOpen = null;
    /**
     * Defaults used when the config omits a value; each "Open" field falls back to its closed
     * counterpart in _parseConfigXml.
     */
    private int _actionBarFontColor = Color.BLACK;
    private int _actionBarFontColorOpen = Color.BLACK;
    private int _actionBarMenuIconColor = Color.BLACK;
    private int _actionBarCloseIconColor = Color.BLACK;
    private float _actionBarFontSize = 18f;
    private float _actionBarFontSizeOpen = 18f;
    private String _actionBarFontAlignment = "center";
    private String _actionBarFontAlignmentOpen = "center";
    private String _actionBarFontName = "Default";
    private String _actionBarFontNameOpen = "Default";
    private String _actionBarFontStyle = "bold";
    private String _actionBarFontStyleOpen = "bold";
    private String _actionBarTitle = "";
    private String _actionBarTitleOpen = "";
    
    // debug menu
    private XmlDom _debugMenu = null;

    // top menu items and links
    private List<XmlDom> _topItems = null;
    /**
     * One link per top item; onClick sends index 0 as the "Home" target.
     */
    private ArrayList<String> topItemLinkList = new ArrayList<>();
    /**
     * Holds icons only for top items that have one, so its indexes line up with topItemLinkList
     * only when every item has an icon.
     */
    private ArrayList<String> topItemIconList = new ArrayList<>();

    // -------------------------------------------------
    // public properties
    // -------------------------------------------------
    public Menu _actionBarMenu;
    /**
     * Replaced by a flag-specific layout in the constructor; all view lookups below are made on
     * the layout that wins.
     */
    public View customActionBar;
    public TextView customActionBarTextView;
    public ImageView ncelIcon;
    public ImageView mdIcon;
    public ImageView ndIcon;
    public ImageView homeIcon;
    public ImageButton menuIcon;
    public ImageButton backIcon;
    public ImageView lotteryIcon;
    public ImageView headerImage;
    public ImageView scelCancelIcon;
    public ImageView scelIcon;

    // -------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------
    public MdiRevealMenu(Activity activity,
            XmlDom configuration,
                         Boolean loadImagesFromRes,
            IMdiRevealMenuDelegate delegate,
            String filter) {
        // SlidingMenu needs the activity before attachToActivity is called further down.
        super(activity);
        _mainActivity = activity;

        _delegate = delegate;
        _loadImagesFromRes = loadImagesFromRes;
        _xmlData = configuration;
        _filter = filter;
        appPackageName = _mainActivity.getApplicationContext().getPackageName();


        // grab debug menu
        try {
            // The debug menu is read from a raw resource found by name; any failure is printed and
            // leaves _debugMenu null, which getDebugMenu then returns.
            int resid =
                    MdiUtils.getResourceIdByName(
                            _mainActivity.getPackageName(), "raw", "debug_menu");
            InputStream is = _mainActivity.getResources().openRawResource(resid);
            try {
                _debugMenu = new XmlDom(is);
            } finally {
                // Closed in finally, so the stream is released even when XML parsing throws.
                is.close();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // build the image folder File reference
        _imageFolder =
                new File(_mainActivity.getBaseContext().getFilesDir().getAbsolutePath()
                        + "/mdiDynamicConfig");

        // The custom view and the show/hide calls below all go through this bar.
        _actionBar = _mainActivity.getActionBar();

        LayoutInflater inflater = LayoutInflater.from(_mainActivity);
        // Default layout; every branch of the chain below inflates a new view over it.
        customActionBar = inflater.inflate(R.layout.custom_actionbar, null);

        // Must come before _parseConfigXml and the flag checks, since both unbox the flags it
        // sets.
        getPackageName(); //Check App package

                // This first parse fills topItemIconList before the NC branch reads it for the
                // home icon.
                _parseConfigXml();
        if(isNCLottery){
            customActionBar = inflater.inflate(R.layout.newactionbar, null);
            ncelIcon = (ImageView) customActionBar.findViewById(R.id.ncel_icon);
            homeIcon = (ImageView) customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
            // Index 0 is the first top item that has an icon, which may not be the item whose link
            // the home click sends.
            if (!topItemIconList.isEmpty()){
                     Bitmap bmp = loadImage(topItemIconList.get(0));
                     if (bmp != null)
                         homeIcon.setImageBitmap(bmp);
            }
        }else if(isTelraRa){
        customActionBar = inflater.inflate(R.layout.md_custom_action_bar, null);
            mdIcon = (ImageView) customActionBar.findViewById(R.id.md_icon);
        }else if(isNMLottery){
            customActionBar = inflater.inflate(R.layout.nm_custom_actionbar, null);
            }else if(isNDLottery){
            customActionBar = inflater.inflate(R.layout.nd_actionbar, null);
            ndIcon = (ImageView) customActionBar.findViewById(R.id.nd_icon);
            homeIcon = (ImageView) customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
        } else if(isNYLottery){
                customActionBar = inflater.inflate(R.layout.custom_actionbar_msgicon, null);
        }else if(isSCELLottery){
                customActionBar = inflater.inflate(R.layout.scel_customactionbar, null);
                scelIcon = (ImageView)customActionBar.findViewById(R.id.scel_icon);
                scelCancelIcon = (ImageView)customActionBar.findViewById(R.id.scel_cancel_icon);
        }else{
                customActionBar = inflater.inflate(R.layout.custom_actionbar, null);
        }

        // These ids are looked up on whichever layout was inflated; an id absent from that layout
        // yields null.
        customActionBarTextView = (TextView)customActionBar.findViewById(R.id.title_text);
        menuIcon = (ImageButton)customActionBar.findViewById(R.id.reveal_icon);
        backIcon = (ImageButton)customActionBar.findViewById(R.id.back_icon);

        lotteryIcon = (ImageView)customActionBar.findViewById(R.id.lottery_logo);

        headerImage = (ImageView)customActionBar.findViewById(R.id.ga_headerimage);

        // Message-cloud views exist only for the package names isSalesforceApp lists, and
        // _applyActionBarStyle touches them only under the same check.
        if (isSalesforceApp(appPackageName)) {
            // message cloud and its icon font
            cloudPageLay = (RelativeLayout) customActionBar.findViewById(R.id.cloudPage);
            msgBox = (TextView) customActionBar.findViewById(R.id.msg);
            badgeNumber = (TextView) customActionBar.findViewById(R.id.badger_unreadmsgcount);
            Typeface font = FontAwesomeManager.getTypeface(this._mainActivity.getApplicationContext(), FONTAWESOME);
            FontAwesomeManager.applyTypeFace(findViewById(R.id.msg), font);
            msgBox.setTypeface(FontAwesomeManager.getTypeface(this._mainActivity.getApplicationContext(), FONTAWESOME));
        }

        // Bar, title and menu-icon clicks all reach onClick, which debounces them into one
        // navigateUp.
        menuIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        customActionBar.setOnClickListener(this);
        customActionBarTextView.setClickable(true);
        customActionBarTextView.setOnClickListener(this);

        // Hides the stock home, up and title views so only the custom view shows.
        _actionBar.setDisplayShowHomeEnabled(false);
        _actionBar.setDisplayHomeAsUpEnabled(false);
        _actionBar.setDisplayShowTitleEnabled(false);

        _actionBar.setCustomView(customActionBar);

        _actionBar.setDisplayShowCustomEnabled(true);

        // Initial per-app visibility; _applyActionBarStyle changes it again on every open and
        // close.
        if(isGALottery){
            lotteryIcon.setVisibility(View.VISIBLE);
            customActionBarTextView.setVisibility(View.INVISIBLE);

        }else if (isPRLottery) {
            _actionBar.hide();
        } else if(isSCELLottery){
            // For this app the bar background no longer toggles the menu; its icon and title still
            // do.
            customActionBar.setOnClickListener(null);
        } else if(!isCustomActionBar(appPackageName)) // apps without a custom action bar show the title text
        {
            lotteryIcon.setVisibility(View.GONE);
            customActionBarTextView.setVisibility(View.VISIBLE);
        }

        // add custom view listener
        int rrid = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "id", "wrapper");
        // The wrapper layout is found by name, and its listener hides the action bar whenever a
        // child view is added and shows it when one is removed.
        final MdiRevealMenu me = this;
        ((RelativeLayout)_mainActivity.findViewById(rrid)).setOnHierarchyChangeListener(
                new OnHierarchyChangeListener() {

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        me._actionBar.show();

                    }

                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        me._actionBar.hide();
                    }
        });

        // parse some config files
        _parseConfigXml();
        // Runs after the bar is inflated and the config is parsed, because it reads both.
        _applyActionBarStyle();

        // initialize the sliding menu
        if (isNCLottery || isNMLottery || isNDLottery)
            setMode(SlidingMenu.RIGHT);
        else
            setMode(SlidingMenu.LEFT);
        // The NC, NM and ND flags slide the menu from the right and all others from the left;
        // margin touch mode lets only a drag from the screen edge open it.
        setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        setShadowWidth(15);
        int shadowid =
                MdiUtils.getResourceIdByName(activity.getPackageName(), "drawable", "shadow");
        // Applied only when the name lookup gives a positive resource id.
        if (shadowid > 0) {
            setShadowDrawable(shadowid);
        }
        // 120 px of the content stays visible beside the open menu.
        setBehindOffset(120);
        setFadeDegree(0.35f);
        // The fade degree is stored, but fading is switched off.
        setFadeEnabled(false);
        attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

        // Builds the menu container and fragment; it parses the configuration again before doing
        // so.
        updateMenuItems(configuration, _filter);
        // Registered last, so no open or close callback can run before the bar and menu exist.
        setOnOpenListener(this);
        setOnOpenedListener(this);
        setOnCloseListener(this);
        setOnClosedListener(this);
        
    }

    // -------------------------------------------------
    // Private methods
    // -------------------------------------------------
    private void _parseConfigXml() {
        // rightArea styles the bar while the menu is closed and leftArea while it is open.
        XmlDom rightArea = _xmlData.child("rightArea");
        XmlDom leftArea = _xmlData.child("leftArea");
        XmlDom topItems = _xmlData.child("topItems");
        // each parse starts the lists again, so they hold the current config's top items only
        topItemIconList.clear();
        topItemLinkList.clear();
        if (topItems != null) {
				_topItems = topItems.children("item");
				
				for (XmlDom item: _topItems){
					if (item.child("icon") != null)
					{
						topItemIconList.add(item.child("icon").text());
					}
					// linkUri is read for every item, unlike the icon above.
					topItemLinkList.add(item.child("linkUri").text());
					
				}
				
		}

        _actionBarColor = MdiColorInfo.createFromXml(rightArea.child("bgColor"));
        _actionBarColorOpen = MdiColorInfo.createFromXml(leftArea.child("bgColor"));
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on text it cannot parse.
        _actionBarFontColorOpen = Color.parseColor(leftArea.child("fontColor").text());
        _actionBarFontColor = Color.parseColor(rightArea.child("fontColor").text());
        bgColor = rightArea.child("bgColor").text();
        fontColor = rightArea.child("fontColor").text();
        Log.d("debug", "MdiRevealMenu bgColor =" + bgColor + " fontColor =" + fontColor);
        // Only the NM app reads the logo name, link and icon from leftArea.
        if(isNMLottery){
         revealMenu = false;
         nmAppLogoName = leftArea.child("appLogoName").text();
         nmAppLogoLinkUri = leftArea.child("appLogoLinkUri").text();
         nmAppLogoIcon  = leftArea.child("appLogoicon").text();
         Log.d("debug", "MdiRevealMenu nmAppLogo ="+ nmAppLogoName+ "\n nmAppLogoLinkUri ="+nmAppLogoLinkUri +"\n nmAppLogoIcon="+nmAppLogoIcon);
        }
        // A missing iconColor uses the font color of the same state, so a closed fontColor of
        // "#FFFFFF" with no iconColor tints the menu icon white.
        XmlDom icon = rightArea.child("iconColor");
        if (icon != null)
        {
        	_actionBarMenuIconColor = Color.parseColor(icon.text());
        }
        else
        {
        	_actionBarMenuIconColor = _actionBarFontColor;
        }
        XmlDom iconOpen = leftArea.child("iconColor");
        if (iconOpen != null)
        {
        	_actionBarCloseIconColor = Color.parseColor(iconOpen.text());
        }
        else
        {
        	_actionBarCloseIconColor = _actionBarFontColorOpen;
        }
        
        _actionBarTitle = rightArea.child("title").text();
        // A missing open title reuses the closed title.
        if (leftArea.child("title") != null) {
            _actionBarTitleOpen = leftArea.child("title").text();
        } else {
            _actionBarTitleOpen = _actionBarTitle;
        }

        // styles
        XmlDom fontsize = rightArea.child("fontSize");
        // Sizes fall back in both directions: rightArea 20 with no leftArea size gives 20 for both
        // states, and leftArea 22 with no rightArea size also gives 22 for both.
        XmlDom fontsizeOpen = leftArea.child("fontSize");
        if ((fontsizeOpen != null) && (fontsize == null)) { fontsize = fontsizeOpen; }
        if (fontsize != null) {
            // Both sizes are parsed as floats.
            _actionBarFontSize = Float.parseFloat(fontsize.text());
        }
        if (fontsizeOpen != null) {
            _actionBarFontSizeOpen = Float.parseFloat(fontsizeOpen.text());
        } else {
            _actionBarFontSizeOpen = _actionBarFontSize;
        }
        
        XmlDom fa = rightArea.child("fontAlignment");
        if (fa != null) {
            _actionBarFontAlignment = fa.text();
        }
        XmlDom faOpen = leftArea.child("fontAlignment");
        if (faOpen != null) {
            _actionBarFontAlignmentOpen = faOpen.text();
        } else {
            _actionBarFontAlignmentOpen = _actionBarFontAlignment;
        }
        
        // The font name is read from an element named "android" and falls back in the same way as
        // alignment.
        XmlDom fn = rightArea.tag("android");
        if (fn != null) {
            _actionBarFontName = fn.text();
        }
        XmlDom fnOpen = leftArea.tag("android");
        if (fnOpen != null) {
            _actionBarFontNameOpen = fnOpen.text();
        } else {
            _actionBarFontNameOpen = _actionBarFontName;
        }
        
        XmlDom fs = rightArea.tag("fontStyle");
        if (fs != null) {
            _actionBarFontStyle = fs.text();
        }
        XmlDom fsOpen = leftArea.tag("fontStyle");
        if (fsOpen != null) {
            _actionBarFontStyleOpen = fsOpen.text();
        } else {
            _actionBarFontStyleOpen = _actionBarFontStyle;
        }
    }

    // converts alignment string to gravity integer
    private int _alignmentToGravity(String input) {
        // Matching ignores case, so "Right" gives RIGHT; "center" and any unknown text give
        // CENTER.
        String i = input.toLowerCase();
        if (i.equals("left")) {
            return Gravity.LEFT;
        }
        if (i.equals("right")) {
            return Gravity.RIGHT;
        }
        return Gravity.CENTER;
    }
    
    /**
     * Called from the constructor, onOpen, onClose, and also from toggle and onOpened for three of
     * the flags; each call rebuilds the whole bar from isMenuShowing().
     */
    private void _applyActionBarStyle() {

        // Guards against being called before the custom bar exists.
        if (customActionBar == null) { return; }

        // change font and icon colors
        if (!isNCLottery && !isNDLottery)
            menuIcon.setColorFilter(Color.argb(Color.alpha(_actionBarMenuIconColor),
                                                Color.red(_actionBarMenuIconColor),
                                                Color.green(_actionBarMenuIconColor),
                                                Color.blue(_actionBarMenuIconColor)));

        // NC and ND skip both tints and keep their icons' own colors.
        if (!isNCLottery && !isNDLottery)
            backIcon.setColorFilter(Color.argb(Color.alpha(_actionBarCloseIconColor),
                                                Color.red(_actionBarCloseIconColor),
                                                Color.green(_actionBarCloseIconColor),
                                                Color.blue(_actionBarCloseIconColor)));

        // A 1920 px tall screen gives 1920 / 1400 ≈ 1.37 and state 1, and a 1280 px screen gives ≈
        // 0.91 and state -1.
        float height = MdiUtils.getScreenSize(_mainActivity.getApplicationContext()).y;
        float heightIp6Plus = 1400f;
        float heightAdjustmentRatio = height / heightIp6Plus;
        int screenSizeState = 0;
        if (heightAdjustmentRatio < 1f) {
            screenSizeState = -1;
        }
        else if (heightAdjustmentRatio == 1f) {
            screenSizeState = 0;
        }
        else {
            screenSizeState = 1;
        }

        if(isSalesforceApp(appPackageName)){
            msgBox.setTextColor(_actionBarFontColor);
        }

        // Picks the open settings (the "Open" fields) or the closed settings; every visibility
        // change made in one branch is reversed in the other.
        if (isMenuShowing()) {

            // menu is open, so show open settings
            if (isNCLottery){
                homeIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
                ncelIcon.setVisibility(View.GONE);
            }
            if (isTelraRa){
                mdIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
            }
            // NM keeps the back icon's space in the layout with INVISIBLE, while the others remove
            // it with GONE.
            if (isNMLottery)
                backIcon.setVisibility(View.INVISIBLE);
            else
                backIcon.setVisibility(View.GONE);
            customActionBar.setBackgroundDrawable(_actionBarColorOpen.getDrawable());
            customActionBarTextView
                    .setTextColor(_actionBarFontColorOpen);
            customActionBarTextView.setTypeface(
                    MdiUtils.fontNameToTypeFace(_actionBarFontNameOpen),
                    MdiUtils.fontStyleNameToStyle(_actionBarFontStyleOpen));
            customActionBarTextView.setText(_actionBarTitleOpen);
            customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    _actionBarFontSizeOpen);
            customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignmentOpen));
            // The reveal icon is hidden while the menu is open and shown again on close.
            menuIcon.setVisibility(View.GONE);
            if (isSalesforceApp(appPackageName)) {
                cloudPageLay.setVisibility(View.GONE);
            }
            if(isNDLottery){
                homeIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
                ndIcon.setVisibility(View.GONE);
            }
            if (isGALottery){
                lotteryIcon.setVisibility(View.GONE);
                headerImage.setVisibility(View.VISIBLE);
            }
            if(isSCELLottery){
                customActionBarTextView.setVisibility((View.VISIBLE));
                scelIcon.setVisibility(View.INVISIBLE);
                scelCancelIcon.setVisibility(View.VISIBLE);
            }
            if(isPRLottery){
                lotteryIcon.setVisibility(View.INVISIBLE);

                customActionBarTextView.setVisibility(View.VISIBLE);

            }
        } else {
            // menu is closed, show closed settings
            customActionBar.setBackgroundDrawable(_actionBarColor.getDrawable());
            // Closed state: rightArea colors, font, title, size and alignment.
            customActionBarTextView.setTextColor(_actionBarFontColor);
            customActionBarTextView.setTypeface(
                    MdiUtils.fontNameToTypeFace(_actionBarFontName),
                    MdiUtils.fontStyleNameToStyle(_actionBarFontStyle));
            customActionBarTextView.setText(_actionBarTitle);
            customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    _actionBarFontSize);
            customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignment));
            menuIcon.setVisibility(View.VISIBLE);
            if (isSalesforceApp(appPackageName)) {
                cloudPageLay.setVisibility(View.VISIBLE);

            }
            backIcon.setVisibility(View.GONE);
            if (isNCLottery) {
                homeIcon.setVisibility(View.VISIBLE);
                ncelIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
            }
            if (isGALottery){
                customActionBarTextView.setVisibility(View.INVISIBLE);
                lotteryIcon.setVisibility(View.VISIBLE);
                headerImage.setVisibility(View.GONE);
            }

            if (isNDLottery) {
                homeIcon.setVisibility(View.VISIBLE);
                ndIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
                // ND sets a white background after the configured drawable, so it overrides the
                // config for this app.
                customActionBar.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            if(isTelraRa){
                mdIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
            }
            if(isSCELLottery){
                customActionBarTextView.setVisibility(View.GONE);
                scelIcon.setVisibility(View.VISIBLE);
                scelCancelIcon.setVisibility(View.INVISIBLE);
            }
            if(isPRLottery){
                lotteryIcon.setBackground(null);
                lotteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.pr_logo_header));
                lotteryIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.VISIBLE);
            }
            // Closing resets the fragment to its top level: isSubMenu is cleared so navigateUp
            // toggles next time. The back-stack count is read once and that many pops are queued,
            // so 3 entries give 3 pops.
            if(currentMenuFragment!=null){
                currentMenuFragment.isSubMenu = false;
                if(currentMenuFragment.getFragmentManager()!=null){
                    int backStackCount = currentMenuFragment.getFragmentManager().getBackStackEntryCount();

                    for (int i = 1; i <= backStackCount; i++) {

                        currentMenuFragment.getFragmentManager().popBackStack();
                    }
                }
            }
        }
    }

    // -------------------------------------------------
    // Public methods
    // -------------------------------------------------
    public void updateMenuItems(XmlDom configuration, String filter) {
        // Stored before parsing, because _parseConfigXml reads _xmlData.
        _filter = filter;
        _xmlData = configuration;
        // parse some config files
        _parseConfigXml();

        // The container is created once; its fixed id 49 is used both to add the fragment and to
        // find the previous one.
        if (menuLayout == null) {
            menuLayout = new LinearLayout(_mainActivity.getBaseContext());
            menuLayout.setId(49);
            menuLayout.setBackgroundColor(Color.BLACK);
            LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            menuLayout.setLayoutParams(params);
            setMenu(menuLayout);
        }

        // if current menu fragment exists, remove it
        FragmentManager fm = _mainActivity.getFragmentManager();
        // Entries added under the "RevealMenu" name, and everything above them, are popped at
        // once, but only while the window is shown.
        if (_mainActivity.getWindow().getDecorView().getRootView().isShown()) {
            fm.popBackStackImmediate("RevealMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // load the new fragment
        MdiRevealMenuFragment fragmentNew = new MdiRevealMenuFragment();
        // The fragment gets this menu, the config and the filter before it is added.
        fragmentNew.init(this, _xmlData, _filter);

        FragmentTransaction ft = _mainActivity.getFragmentManager().beginTransaction();

        Fragment fragmentExisting = _mainActivity.getFragmentManager()
                .findFragmentById(menuLayout.getId());
        // Removing the old fragment in the same transaction leaves one fragment in the container.
        if (fragmentExisting != null) {
            ft.remove(fragmentExisting);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        try {
            ft.add(menuLayout.getId(), fragmentNew);
            // On IllegalStateException the method returns early, so topMenuFragment and
            // currentMenuFragment keep pointing to the previous fragment.
            ft.commitAllowingStateLoss();
        } catch(IllegalStateException ex) {
            return;
        }
        topMenuFragment = fragmentNew;
        currentMenuFragment = fragmentNew;
    }

    /**
     * For NC, NM and ND the style is reapplied right after every toggle, not only from the open
     * and close callbacks.
     */
    @Override
    public void toggle(boolean animate) {
        super.toggle(animate);
        if (isNCLottery || isNMLottery || isNDLottery)
            _applyActionBarStyle();
    }

    public Bitmap loadImage(String filename) {
    	
        // Unboxes _loadImagesFromRes; BitmapFactory returns null when the image cannot be decoded,
        // which callers such as the constructor check.
        if (_loadImagesFromRes) {
            return _loadImageFromRes(filename);
        } else {
            return _loadImageFromImageFolder(filename);
        }
    }

    /**
     * Clears the container, pops one back-stack entry through currentMenuFragment and drops the
     * fragment and activity references; it expects currentMenuFragment to be set, and methods that
     * use _mainActivity cannot run after it.
     */
    public void Remove(){

        menuLayout.removeAllViews();
        currentMenuFragment.getFragmentManager().popBackStack();
        topMenuFragment = null;
        currentMenuFragment = null;
        _mainActivity = null;
    }

    private Bitmap _loadImageFromRes(String filename) {
        // The name is resolved to a drawable id in the application's package.
        int resId =
                MdiUtils.getResIdFromImagePath(filename,
                        getContext(),
                        _mainActivity.getApplicationContext().getPackageName());
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    private Bitmap _loadImageFromImageFolder(String filename) {
        // MdiUtils builds the full path from the name and _imageFolder; decodeFile returns null
        // for a missing or unreadable file.
        String fullPath = MdiUtils.getImageFullPath(
                filename, _imageFolder, getContext().getApplicationContext());
        return BitmapFactory.decodeFile(fullPath);
    }

    public void navigateUp(boolean isDirectionLeft) {
        // Inside a submenu the fragment steps back a level; at the top level, or with no fragment,
        // the menu toggles open or closed.
        if ((currentMenuFragment != null) && (currentMenuFragment.isSubMenu)) {
            currentMenuFragment.navigateUp(isDirectionLeft);
        } else {
            toggle();
        }
    }

    // -------------------------------------------------
    // SlidingMenu OnClose Listeners
    // -------------------------------------------------
    @Override
    public void onClose() {
        // Restyles when closing starts, before the delegate is told the menu will close.
        _applyActionBarStyle();
        if (_delegate != null) {
            _delegate.nativeShellMenuWillClose();
        }
    }

    @Override
    public void onClosed() {
        // Fires after the close animation ends; only the delegate is told.
        if (_delegate != null) {
            _delegate.nativeShellMenuClosed();
        }
    }

    // -------------------------------------------------
    // Sliding Menu Open Listeners
    // -------------------------------------------------
    @Override
    public void onOpen() {
        // Restyles as soon as opening starts.
        _applyActionBarStyle();
    }

    @Override
    public void onOpened() {
        // The same three flags that restyle in toggle restyle again once the menu is fully open.
        if (isNCLottery || isNMLottery || isNDLottery)
            _applyActionBarStyle();
        if (_delegate != null) {
            _delegate.nativeShellMenuOpened();
        }
    }
    /**
     * Overrides the title until resetTitle or the next restyle sets it from the config.
     */
    public void setTitle(String title)
    {
    	customActionBarTextView.setText(title);
    }

    public void resetTitle() {
        // Restores the configured title for whichever state the menu is in.
        if (isMenuShowing()) {
            customActionBarTextView.setText(_actionBarTitleOpen);
        }else {
            customActionBarTextView.setText(_actionBarTitle);
        }
        
    }
    
    /**
     * Back runs navigateUp at once. Bar, title and menu-icon taps each cancel any pending toggle
     * and schedule a new one 150 ms later, so taps inside that window collapse into one
     * navigateUp. The home check is a separate if, so it is tested on every click.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_icon){
            navigateUp(false);
        }else if((v.getId() == R.id.custom_actionbar) || (v.getId() == R.id.title_text) || v.getId() == R.id.reveal_icon){
            
            if (_toggleTimeout != null) {
                _toggleTimeout.removeCallbacksAndMessages(null);
                _toggleTimeout = null;
            }
            final MdiRevealMenu me = this;
            _toggleTimeout = new Handler();
            _toggleTimeout.postDelayed(new Runnable() {
                public void run() {
                    me.navigateUp(false);
                    me._toggleTimeout = null;
                };
            }, 150);
            // Runs right after the handler is stored, so _checkDebugMenuTaps sees a non-null
            // _toggleTimeout and counts the tap.
            _checkDebugMenuTaps();
            
            
        }
        if ((v.getId() == R.id.home_icon) && (!topItemLinkList.isEmpty())){
            // Sends the first top item's link with the label "Home"; nothing is sent when there
            // are no top items.
            _delegate.buttonEngaged(this, topItemLinkList.get(0), "Home");
        }
        
    }

    /**
     * Holds the pending delayed toggle; the runnable clears it once it has run.
     */
    private Handler _toggleTimeout;
    /**
     * Null until the first counted tap, which is how _checkDebugMenuTaps detects that first tap.
     */
    private Time _lastDebugClickTime;
    /**
     * This counts taps that fall under 1300 ms after the previous tap. The first tap ever, like a
     * slower tap, starts the count at 1, and a count of 5 opens the debug menu and drops the count
     * to 0. For example, 5 quick taps are needed, and after a slow tap, 4 more quick ones.
     */
    private void _checkDebugMenuTaps() {
        // throttle this call
        if (_toggleTimeout == null) {
            // Returns when no delayed toggle is pending; from onClick one always is.
            return;
        }

        // make sure number of taps is being tracked
        if (_lastDebugClickTime == null) {
            // The first tap only records its time and sets the count to 1.
            _lastDebugClickTime = new Time();
            _lastDebugClickTime.setToNow();
            _debugClickCount = 1;
            return;
        }

        Time now = new Time();
        now.setToNow();

        // toMillis(true) ignores daylight-saving flags, so taps at 0, 500, 900, 1200 and 1500 ms
        // all fall under 1300 ms of the previous tap and reach a count of 5 on the fifth; a gap of
        // 1400 ms resets the count to 1.
        if (now.toMillis(true) - _lastDebugClickTime.toMillis(true) < _debugClickThreshold) {
            _debugClickCount++;
            if (_debugClickCount >= _debugNumClicksNeeded) {
                _delegate.buttonEngaged(this, "showDebugMenu", "Debug Menu");
                _debugClickCount = 0;
            }
        } else {
            _debugClickCount = 1;
        }
        _lastDebugClickTime = now;
    }

    /**
     * Null when the raw debug_menu resource could not be loaded or parsed.
     */
    public XmlDom getDebugMenu() {
        return _debugMenu;
    }
    
    /**
     * Despite its name it returns nothing: it sets all eight app flags by case-insensitive
     * comparison with the application's package name.
     */
    public void getPackageName(){
        String packageName = _mainActivity.getApplicationContext().getPackageName();
        Log.d("debug","MdiRevealMenuPackageName=="+packageName);
        if(packageName.equalsIgnoreCase("com.teldefen.ncel")){
            isNCLottery = true;
        }else{
            isNCLottery = false;
        }
        if (packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
            isNMLottery = true;
        }else{
            isNMLottery = false;
        }
        if(packageName.equalsIgnoreCase("com.sg.telrara")){
            isTelraRa = true;
        }else{
            isTelraRa = false;
        }
       if(packageName.equalsIgnoreCase("com.teldefen.galottery")){
            isGALottery = true;
        }else{
            isGALottery = false;
        }
        if(packageName.equalsIgnoreCase("com.sgi.ndlottery")){
            isNDLottery = true;
        }else{
            isNDLottery = false;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.nylottery")){
                isNYLottery = true;
        }else{
                isNYLottery = false;
        }
        if(packageName.equalsIgnoreCase("com.sgi.scellottery")){
                isSCELLottery = true;
        }else{
                isSCELLottery= false;
        }
        if(packageName.equalsIgnoreCase("com.sgi.prlottery")){
                isPRLottery = true;
        }else{
                isPRLottery = false;
        }
    }



    /**
     * Lists six package names; GA and PR are not in it, but the constructor handles them in
     * earlier branches of the same chain.
     */
    private boolean isCustomActionBar(String packageName){

        if(packageName.equalsIgnoreCase("com.sgi.ndlottery"))
            return true;
        if(packageName.equalsIgnoreCase("com.teldefen.ncel"))
            return true;
        if(packageName.equalsIgnoreCase("com.sg.telrara"))
            return true;

        if(packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards"))
            return true;
        if(packageName.equalsIgnoreCase("com.teldefen.nylottery"))
            return true;
        if(packageName.equalsIgnoreCase("com.sgi.scellottery"))
            return true;
        else
            return false;

    }
    /**
     * Lists five package names; true makes the constructor bind the message-cloud views and makes
     * _applyActionBarStyle show, hide and color them.
     */
    private boolean isSalesforceApp(String packageName) {
        if (packageName.equalsIgnoreCase("com.sgi.palottery"))
            return true;
        if (packageName.equalsIgnoreCase("com.teldefen.azlottery"))
            return true;
        if(packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards"))
            return true;
        if(packageName.equalsIgnoreCase("com.teldefen.nylottery"))
            return true;
        if(packageName.equalsIgnoreCase("com.sgi.scellottery"))
            return true;
        else
            return false;
    }
    /**
     * Typeface helpers used for the message icon font.
     */
    public static class FontAwesomeManager {

        public static Typeface getTypeface(Context context, String font) {
            // Creates a new Typeface from the app's assets on every call; Typeface.createFromAsset
            // throws if the asset cannot be loaded.
            return Typeface.createFromAsset(context.getAssets(), font);
        }

        public static void applyTypeFace(View view, Typeface typeface) {
            // Walks ViewGroups recursively and sets the typeface on every TextView below,
            // including TextView subclasses; other views are left alone.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyTypeFace(child, typeface);
                }
            } else if (view instanceof TextView) {
                TextView tv = (TextView) view;

                tv.setTypeface(typeface);
            }
        }
    }

}
