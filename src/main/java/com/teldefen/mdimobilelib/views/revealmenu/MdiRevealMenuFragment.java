/*
 * Builds one level of a side menu as a list fragment from an XML node. init reads the colors, font
 * and item list from leftArea/menuItems, or from leftArea/bottom/menuItems when the first is
 * absent, and drops items whose filter attribute does not match. onViewCreated then themes the
 * list and attaches an adapter that builds each row. A click on an item with a nested "menu" node
 * initializes a child fragment from that node and swaps it into the container's menu layout on the
 * back stack. Any other click returns to the root and passes the item's linkUri and label to the
 * container's delegate. init must run before the view is created, and this fragment shares flags,
 * action bar views and currentMenuFragment with its MdiRevealMenu container.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Reveal (side) menu list built from an XML configuration. Items holding a
 * nested "menu" node open a sub-menu fragment.
 */
public class MdiRevealMenuFragment extends ListFragment implements AdapterView.OnItemClickListener{
	
    /**
     * Created on the first click of an item with a nested menu and kept after that. Each later
     * sub-menu click calls init on it again with that item's XML.
     */
    private MdiRevealMenuFragment			_subMenu = null;
    /**
     * Null for the root menu and set only by the sub-menu init. gotoRoot and close walk back
     * through it.
     */
    private  MdiRevealMenuFragment			_parent = null;
    /**
     * Besides the views, its isNMLottery, isSCELLottery and revealMenu flags are read and written
     * here.
     */
    public MdiRevealMenu					parentContainer = null;  // reference to the controlling view, which is the container for us
    
    /**
     * The constructor gives white defaults, and parseConfiguration replaces them. When the XML
     * leaves one null, a sub-menu takes the parent's value in _fillEmptyConfigFromParent.
     */
    public MdiColorInfo bgColor = null;
    public MdiColorInfo cellBgColor = null;
    public MdiColorInfo separatorColor;
    
    public MdiColorInfo selectedBgColor;
    public MdiColorInfo cellTextColor;  
    /**
     * Background for any row whose label equals "Log Out", ignoring case.
     */
    public int logOutColor = Color.parseColor("#6a0b12");
    /**
     * Used in SP units by applyTextTheme and by the SCEL highlight. It comes from the XML, or else
     * from the parent, or else stays at the constructor's 14.
     */
    public float cellFontSize;
    /**
     * applyMenuFontName always runs after parseConfiguration and overwrites this. The result is
     * NORMAL when a custom ttf loads and BOLD otherwise, so a parsed fontStyle does not survive
     * init.
     */
    public int cellFontStyle;
    /**
     * Used only when no fontName node is found in the configuration.
     */
    public String cellFontName;
    
    public MdiColorInfo actionBarColor = null;   // comes from left Area
    public MdiColorInfo actionBarFontColor;   // comes from left Area
    
    /**
     * Shown in the container's title when this fragment is a sub-menu. A sub-menu with no title
     * node falls back to "Back".
     */
    public String actionBarTitle = "";			 // comes from leftArea->title
    /**
     * The list from menuItems.children("item"), changed in place. Filtered items are removed, the
     * debug item is appended at the root, and the adapter may append a logo item.
     */
    private List<XmlDom> _menuItems = null;
    private XmlDom			_xmlData;
    /**
     * True only after the sub-menu init. It controls the action bar style, navigateUp and the SCEL
     * highlight.
     */
    public	boolean			isSubMenu;  //from owner
    /**
     * Passed down unchanged to every sub-menu this fragment opens.
     */
    private String _filter; // came from owner
    /**
     * Static, so every fragment's onCreate overwrites the same value.
     */
    public  static String appPackageName;
    /**
     * Index of the row last clicked, written through the adapter's setSelectedItem. The SCEL
     * highlight compares rows against it, and it starts at 0.
     */
    public  int mSelectedItem;
    public ButtonListAdapter buttonListAdapter;
    
    
    /**
     * Fields start as white colors, a 14 SP bold "sans serif" font and no items. They stay that
     * way until one of the init methods parses the XML.
     */
    public MdiRevealMenuFragment()
    {
    	actionBarColor = new MdiColorInfo();	// comes from left Area
     	actionBarColor.solidColor = Color.WHITE;
    	bgColor = new MdiColorInfo();
    	bgColor.solidColor = Color.WHITE;
    	cellBgColor = new MdiColorInfo();
    	cellBgColor.solidColor = Color.WHITE;
    	
    	// setting defaults.  really from xml
    	
    	cellFontSize = 14;
    	cellFontStyle = Typeface.BOLD;
    	cellFontName = "sans serif";
    }
    
    /** Initializes the root menu.
     * 
     * @param xmlData
     * @param filter
     */
    public void init(MdiRevealMenu menuContainer, XmlDom xmlData, String filter)
    {
    	// Root setup. Clearing revealMenu for NM containers makes the adapter append the logo row,
    	// and the font is taken from this menu's own XML.
    	parentContainer = menuContainer;
    	_xmlData = xmlData;
    	isSubMenu = false;
    	_filter = filter;
    	if(menuContainer.isNMLottery)
    		parentContainer.revealMenu = false;
    	
    	// Order matters: applyMenuFontName resets cellFontStyle after parsing, so swapping these
    	// calls would let the XML fontStyle win instead.
    	parseConfiguration();
    	applyMenuFontName(menuContainer,_xmlData);
    	
    }
    
    /** simple and convenient initializer menu items behind the master menu when it has mutli-levels
     * 
     * @param menuContainer
     * @param parent
     * @param xmlData
     * @param filter
     */
    public void init(MdiRevealMenu menuContainer, MdiRevealMenuFragment parent, XmlDom xmlData, String filter)
    {
    	// Sub-menu setup. Setting revealMenu to true for NM containers keeps the logo row out of
    	// adapters built after this.
    	parentContainer = menuContainer;
    	isSubMenu = true;		// children are sub-menu
    	_parent = parent;
    	_xmlData = xmlData;
    	_filter = filter;
    	
    	if(menuContainer.isNMLottery)
    		parentContainer.revealMenu = true;
     	
    	parseConfiguration();
    	// Font lookup uses the parent's XML, not this sub-menu's node.
    	applyMenuFontName(menuContainer,parent._xmlData);	
    }
    
    /**
     * Tries three paths in turn: rightArea, leftArea, then leftArea/bottom. Each successful lookup
     * overwrites the previous one, so bottom wins over leftArea and leftArea over rightArea. A
     * missing node makes the next chained child call throw a NullPointerException, which is caught
     * and logged.
     */
    public void applyMenuFontName(MdiRevealMenu menuContainer, XmlDom menuData)
    {
    	String menuFontName = null;
    	try
    	{
    		menuFontName = menuData.child("rightArea").child("menuItems").child("fontName").child("android").text();
    	}
    	
    	catch(NullPointerException e)
    	{
    		MdiUtils.log(this,"Menu Font Name : does not exit in config file under right menu ");
    	}
    	
    	try
    	{
    		menuFontName = menuData.child("leftArea").child("menuItems").child("fontName").child("android").text();
    	}
    	
    	catch(NullPointerException e)
    	{
    		MdiUtils.log(this,"Menu Font Name : does not exit in config file under left menu ");
    	}
    	
    	
    	try
    	{
    		menuFontName = menuData.child("leftArea").child("bottom").child("menuItems").child("fontName").child("android").text();
    	}
    	
    	catch(NullPointerException e)
    	{
    		MdiUtils.log(this,"Menu Font Name : does not exit in config file under left menu ");
    	}
    	
    	
    	if(menuFontName != null)
    	{
    		try {
    			// Opening and closing the asset checks that it exists before createFromAsset. For
    			// example, fontName "Menu" needs the asset "Menu.ttf", and without it the
    			// IOException path falls back to bold "sans serif".
    			menuContainer.getResources().getAssets().open(menuFontName+".ttf").close();
    			typeface = Typeface.createFromAsset(menuContainer.getResources().getAssets(),  menuFontName+".ttf"); 
    			cellFontStyle = Typeface.NORMAL;
    		} catch (IOException e) {
    			MdiUtils.log(this,"Menu Font Name : ttf file mentioned in config file does not exit ");
    			typeface = MdiUtils.fontNameToTypeFace("sans serif");
    			cellFontStyle = Typeface.BOLD;
    			e.printStackTrace();
    		}
    	}
    	else
    	{
    		// No fontName anywhere: use cellFontName, which defaults to "sans serif", in bold.
    		typeface = MdiUtils.fontNameToTypeFace(cellFontName);
    		cellFontStyle = Typeface.BOLD;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps _menuItems, the adapter and _subMenu across activity
        // recreation, which is why onViewCreated may find an adapter already present.
        setRetainInstance(true);
        
        appPackageName = getActivity().getApplicationContext().getPackageName();
    }
    
    /**
     * Fills every appearance field and _menuItems from _xmlData. It throws AssertionError when the
     * XML, leftArea or both menuItems locations are missing.
     */
    private void parseConfiguration()
    {
		if (_xmlData == null)
		 	throw new AssertionError("XmlData is missing.");

		XmlDom leftArea = _xmlData.child("leftArea");
	    if (leftArea == null)
		 	throw new AssertionError("menu xml is missing required 'leftArea' subNode");
	    
    	XmlDom menuItems = leftArea.child("menuItems");
	    if(menuItems == null)
	    	menuItems = leftArea.child("bottom").child("menuItems");
    	
    	if ( menuItems == null )
		 	throw new AssertionError("menu->sideArea xml is missing required 'menuItems' subNode");

    	
    	////////////// apply formatting info  */
									
    	XmlDom tmpParam = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "bottom","bgColor");
    	// The table background is looked up under bottom first, then under leftArea.
    	if(tmpParam == null)
    		tmpParam = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea","bgColor");
    	bgColor = MdiColorInfo.createFromXml(tmpParam);
    
    	cellBgColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems","bgColor"));
    	
    	
    	////////////// apply formatting info  from menu->menuItems  */
		
    	selectedBgColor = MdiColorInfo.createFromXml(menuItems.child("selectedBgColor"));
    	// Unlike the other colors, this one is read only from the chosen menuItems node itself. A
    	// sub-menu without it takes the parent's color.
    	separatorColor =MdiColorInfo.createFromXml(menuItems.child("separatorColor"));
		cellTextColor = MdiColorInfo.createFromXml( MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems","fontColor"));  
		
		
		// Parsed with Float.parseFloat, so text that is not a number throws NumberFormatException
		// here.
		XmlDom tmpParamFontSize = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems","fontSize"); 
		if (tmpParamFontSize != null) {
			cellFontSize = Float.parseFloat(tmpParamFontSize.text());
		}
		else if (_parent != null) {
			cellFontSize = _parent.cellFontSize; // inherit
		}
		
		// Inherited like the font size, but applyMenuFontName overwrites the result afterwards.
		XmlDom tmpParamFontStyle = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems","fontStyle"  ); 
		if (tmpParamFontStyle != null) {
			cellFontStyle = MdiUtils.fontStyleNameToStyle((tmpParamFontStyle.text() ));
		}
		else if (_parent != null) {
			cellFontStyle = _parent.cellFontStyle; // inherit
		}
		
		
		//in case actionbar comes from leftArea  */
		actionBarColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea","bgColor"));
		// The action bar colors use the same leftArea lookup as the fallback table background.
		actionBarFontColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea","fontColor"));
			
		/// Get title from leftArea->title */
		XmlDom titleEl = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea","title"); 
		if (titleEl != null) 
			actionBarTitle = titleEl.text();
		else
			actionBarTitle = "";
		
		  
		
    
		// Only item nodes directly under the chosen menuItems node are listed. Items in a nested
		// menu become rows only when that sub-menu is opened.
		_menuItems =  menuItems.children("item");
		
		// remove invalid filtered items  -- all comes from items directly under "leftArea->menuItems"
	    
		for ( Iterator<XmlDom> currentItem = _menuItems.iterator(); currentItem.hasNext() ;) {
			// With no filter, nothing is removed. With filter "a", items whose filter attribute is
			// "" or "a" stay and an item with filter "b" is removed.
			XmlDom  currentChild = currentItem.next();
			if (_filter != null) {// maye the parent had filter name attached
					String filterVal = currentChild.attr( "filter");
					if (!filterVal.equals("") && filterVal != null) {
						if(!filterVal.equals(_filter)) {
							// Removing through the iterator lets the list shrink during the loop
							// without a ConcurrentModificationException.
							currentItem.remove(); // does not match filter
						}
					}
						
				}
		}
    
		// Adding debug menu if debug option is true
		if(!isSubMenu && ((Boolean) MdiUtils.getBuildConfigValue(parentContainer.getContext(), "DEBUG"))) {
			// Only the root menu gets the container's debug item, and only when BuildConfig DEBUG
			// is true.
			_menuItems.add(parentContainer.getDebugMenu());
		}
		
		// if config is missing, that info might come from parent
		if (isSubMenu ) {
		// Must run after all lookups above, since it only fills fields they left null.
		_fillEmptyConfigFromParent();
		}
    }
    
    /**
     * Gives a sub-menu its parent's values for any color the sub-menu XML left null. Font size and
     * style were already inherited in parseConfiguration. Without a parent it throws
     * AssertionError.
     */
    private void _fillEmptyConfigFromParent() {
        	
		if (_parent == null) 
    		throw new AssertionError("menu xml is missing required 'leftArea' subNode");
    		
    		// A sub-menu with no title node shows "Back" in the action bar.
    		if(actionBarTitle == "")
    			actionBarTitle = "Back";
    		
    		// inherit base menu cofnig info if subnode has nothing
    		if (bgColor == null)  
    			bgColor =_parent.bgColor;
    		
    		if (cellBgColor == null ) 
    			cellBgColor =_parent.cellBgColor;
    		
    		
    		if (selectedBgColor == null ) 
    			selectedBgColor =_parent.selectedBgColor;
    		
    		if (separatorColor == null ) 
    			separatorColor =_parent.separatorColor;
    		if (cellTextColor == null ) 
    			cellTextColor =_parent.cellTextColor;
    		if (actionBarColor == null ) 
    			actionBarColor =_parent.actionBarColor;   
    		
    		if (actionBarFontColor == null ) 
    			actionBarFontColor =_parent.actionBarFontColor;   
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Either early return leaves the list without an adapter or click listener.
        super.onViewCreated(view, savedInstanceState);
        
        ListView myList= getListView();
        
        if ( myList == null) return; // not created yet?
        
        if (_menuItems == null ) return; // nothing to show anyway 
        
        /* Build any menu items configured */
        
        applyTableTheme( myList);
        
        // This fragment handles its own row clicks in onItemClick.
        myList.setClickable(true);
        myList.setOnItemClickListener(this);

        // A view made again for the same items keeps its adapter, which already holds any logo row.
        if (buttonListAdapter == null || buttonListAdapter.buttonEntries != _menuItems)
            buttonListAdapter = new ButtonListAdapter(this,android.R.layout.simple_list_item_1,
                _menuItems);
        setListAdapter(buttonListAdapter);
    }
    
    /**
     * Set by applyMenuFontName and shared by the text theme and the SCEL highlight.
     */
    Typeface typeface =null;
    /**
     * Counts rows built for a root SCEL menu. The highlight needs it above zero, so the first row
     * built afterwards is drawn plain. applyActionBarStyle sets it back to 0 on a SCEL sub-menu.
     */
    int clickcount = 0;
    
    /**
     * An inner class, so getView reads the fragment's isSubMenu, mSelectedItem, clickcount,
     * typeface and font fields directly.
     */
    private class ButtonListAdapter extends ArrayAdapter<XmlDom> {
        private MdiRevealMenuFragment				 parentMenu;
        private List<XmlDom> buttonEntries;
        XmlDom logoItem = null;
        public ButtonListAdapter(MdiRevealMenuFragment parentMenu, int textLabelResourceID, List<XmlDom> buttons) {
            super(parentMenu.parentContainer.getContext(), textLabelResourceID, buttons);
            this.parentMenu = parentMenu;
            
            // For an NM root built with revealMenu false, a logo item is assembled from the
            // container's logo fields and appended to the list it was given, which is _menuItems
            // itself. If the joined text fails to parse, the SAXException is printed and no logo
            // row is added.
            if(!parentMenu.parentContainer.revealMenu && parentMenu.parentContainer.isNMLottery)
            {
        	String label = "<label>"+parentMenu.parentContainer.nmAppLogoName+"</label>";
        	String link  = "<linkUri>"+parentMenu.parentContainer.nmAppLogoLinkUri+"</linkUri>";
        	String icons  = "<icons>"+parentMenu.parentContainer.nmAppLogoIcon+"</icons>";
        	
        	String logoItemXml  = "<item>"+label+link+icons+"</item>";
        	
        	Log.d("debug", "ButtonList NMLottery =="+logoItemXml);
        	
            	try {
    			logoItem = new XmlDom(logoItemXml);
            	buttons.add(logoItem);
    		} catch (SAXException e) {
    			e.printStackTrace();
    		}
            }
            
            // Keeps the same list reference. onViewCreated compares this reference with _menuItems
            // to decide whether to build a new adapter.
            buttonEntries = buttons;
            
        }
        /**
         * Writes the fragment's field. onItemClick follows it with notifyDataSetChanged so the
         * rows are rebuilt with the new highlight.
         */
        public void setSelectedItem(int index)
        {
        	mSelectedItem = index;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // rows are always rebuilt, convertView is not reused
            RelativeLayout myLayout= new RelativeLayout(parent.getContext());
            // Raw pixel padding, not density-scaled.
            myLayout.setPadding(30, 0, 30, 0);
            
            parentMenu.applyCellTheme(myLayout);

            XmlDom menuRowData = buttonEntries.get(position);

            ImageView iconImage = null;
            // The icon is optional. When loadImage returns null, no image is added and the label
            // aligns left.
            if ( menuRowData.child("icon") != null)
            {
                String iconName = menuRowData.child("icon").text();
                Bitmap iconBM = parentMenu.parentContainer.loadImage(iconName);
                
                
                if (iconBM  != null) {
                    iconImage = new ImageView(this.getContext());
                    iconImage.setImageBitmap(iconBM);
                    iconImage.setPadding(0, 0, 30, 0);
                    // Ids 1, 2 and 3 let the RelativeLayout rules refer to the icon, label and
                    // arrow within one row.
                    iconImage.setId(1);
                
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    
                    myLayout.addView(iconImage, layoutParams);
                }
            }
            
            TextView labelText = new TextView(parent.getContext());
            // Each branch below sets the size again, either through applyTextTheme or the
            // highlight, so this 12 never shows.
            labelText.setTextSize(12);
            labelText.setPadding(0, 30, 0, 30);
            // Only root SCEL menus highlight the selected row, using the laser color at the normal
            // font. For example, after a click on row 2, the rebuilt row 2 is highlighted once
            // clickcount has passed zero.
            if(parentMenu.parentContainer.isSCELLottery){
            if(!isSubMenu){
            if(position == mSelectedItem && clickcount > 0){
            labelText.setTextColor(getContext().getResources().getColor(R.color.viewfinder_laser));
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);
            labelText.setTypeface(typeface, cellFontStyle);
            }else{
            	parentMenu.applyTextTheme(labelText);
            }
            clickcount++;
            }else{
            	parentMenu.applyTextTheme(labelText);
            }
            }else{
            parentMenu.applyTextTheme(labelText);
            }
            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            // Log Out rows get the logout background and white text, and they are centered below
            // when they have no icon.
            if(menuRowData.child("label").text().equalsIgnoreCase("Log Out")) {
               applyLogoutTheme(myLayout);
               labelText.setTextColor(Color.WHITE);
            }
            
            labelText.setText(menuRowData.child("label").text());
            labelText.setId(2);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            
            if ( iconImage == null)  {
            	if(menuRowData.child("label").text().equalsIgnoreCase("Log Out"))
            		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); // centered
            	else
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // left aligned
            } else {
                // With an icon, the label sits to its right through the icon's id 1.
                layoutParams.addRule(RelativeLayout.RIGHT_OF,iconImage.getId()); // right of the icon
            }
 
            
            myLayout.addView(labelText, layoutParams);
            
            // Items with a nested menu get a right-aligned arrow. SCEL uses a FontAwesome glyph
            // from a string resource, and other menus use a themed ">".
            if (menuRowData.child("menu") != null) {
                TextView arrowText = new TextView(parent.getContext());
                
                arrowText.setTextSize(24);
                if(parentMenu.parentContainer.isSCELLottery) {
                	MdiRevealMenu.FontAwesomeManager.applyTypeFace(arrowText, MdiRevealMenu.FontAwesomeManager.getTypeface(parentMenu.parentContainer.getContext(), "fontawesome-webfont.ttf"));
                	arrowText.setText(getString(R.string.fa_menuArrow_scel)); 
                	// The glyph is colored with cellTextColor but does not get the cell font.
                	arrowText.setTextColor(cellTextColor.solidColor);
                } else {
                	parentMenu.applyTextTheme(arrowText);
                	arrowText.setText( ">" ); 
                }
   
                arrowText.setId(3);
                
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // center right
                    
                
                myLayout.addView(arrowText, layoutParams2);

            }
            
           
            // The NM logo row is the item appended in the constructor. Its label is matched
            // exactly (case matters), its text is blanked, and its image comes from the "icons"
            // node.
            if(parentMenu.parentContainer.isNMLottery)
            {
            if(menuRowData.child("label").text().equals("NMLotteryLogo"))
            {
            	   labelText.setText("");
            	   String iconName = menuRowData.child("icons").text();
                   Bitmap iconBM = parentMenu.parentContainer.loadImage(iconName);
                   
                   
                   if (iconBM  != null) {
                       ImageView nmLogo =new ImageView(this.getContext());
                       nmLogo.setImageBitmap(iconBM);
                       nmLogo.setPadding(0, 10, 0, 0);
                       RelativeLayout.LayoutParams nmlogoParams = new RelativeLayout.LayoutParams(
                       RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                       // nmLogo has no id, so getId() returns -1, which equals
                       // RelativeLayout.TRUE, and both rules are switched on.
                       nmlogoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, nmLogo.getId()); // bottom
                       nmlogoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, nmLogo.getId()); // horizontally centered
                       
                       myLayout.addView(nmLogo, nmlogoParams);
                     
                   }
            }
            }

            
            return myLayout;
        }

    }   
	
    /**
     * Requires a non-null cellBgColor, which a sub-menu gets from its parent when its own XML has
     * none.
     */
    private void applyCellTheme(View rowLayout) {
    	
         rowLayout.setBackgroundDrawable(cellBgColor.getDrawable());
 	
    }
    private void applyLogoutTheme(View rowLayout) {
    	
         rowLayout.setBackgroundColor(logOutColor);
 	
    }
    /**
     * Applies color, SP size and the typeface with its style. It needs the fragment attached,
     * because it reads the screen size through getActivity().
     */
    private void applyTextTheme(TextView labelText) {
    	 labelText.setTextColor(cellTextColor.solidColor);
    	 
    	 Point size = MdiUtils.getScreenSize(getActivity().getApplicationContext());
    	 float fontScale = (float) size.y / 1400;
    	 	MdiUtils.log(this,"Menu Font Scale: Screen height is "+size.y);
	    	MdiUtils.log(this,"Menu Font Scale: Scale Factor is "+fontScale);
    	   	MdiUtils.log(this,"Menu Font Scale: Final Font Size is "+cellFontSize);
    	   	labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);
    	   	labelText.setTypeface(typeface, cellFontStyle);
	}
	/**
	 * The list gets the background, a 1-pixel divider in the separator color, and the selected
	 * color as the row selector.
	 */
	private void applyTableTheme(View table ) {
		
		
		table.setBackgroundDrawable( bgColor.getDrawable() );		
    	
    	if (table instanceof ListView ) {
    		ListView listTable = (ListView) table;
	        listTable.setDivider(new ColorDrawable(separatorColor.solidColor));
	        listTable.setDividerHeight(1);
	        listTable.setSelector(selectedBgColor
	                        .getDrawable());
    	}
	}
	
	/** Copies this menu's colors into the given sub menu
	 * 
	 * @param destSubMenu
	 */
	private void copyAppearance( MdiRevealMenuFragment destSubMenu ) {
		
		// Runs only when _subMenu is first created, just before its init.
		destSubMenu.bgColor =bgColor.duplicate();
		
		destSubMenu.cellBgColor =  cellBgColor.duplicate();
		destSubMenu.cellTextColor =  cellTextColor.duplicate();
		
		destSubMenu.selectedBgColor =  selectedBgColor.duplicate();
		destSubMenu.separatorColor =  separatorColor.duplicate();
		destSubMenu.actionBarColor =  actionBarColor.duplicate();
		destSubMenu.actionBarFontColor =  actionBarFontColor.duplicate();
	}
	
	
	/** Opens sub menu
	 * 
	 * @param subMenu
	 */
	public void openSubMenu( MdiRevealMenuFragment subMenu ) {
		
        // HACK we know parent is in view hierachey, and we need new view to match parent
        
        if ( subMenu == null || subMenu == this) return;

        // The sub-menu takes the container's menuLayout slot. The back stack entry lets a back
        // press or popBackStack bring this menu back.
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
		
        transaction.replace(this.parentContainer.menuLayout.getId(), subMenu);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("RevealMenu");
        
		// commit only schedules the transaction, so the action bar and currentMenuFragment are
		// updated before the sub-menu's view exists.
		transaction.commit();

		subMenu.applyActionBarStyle();
		parentContainer.currentMenuFragment = subMenu;
	}
	
	/** closes the menu and returns to main container
	 * 
	 * @param fromBackButton
	 */
	
    private void close(boolean fromBackButton) {
    	
    	// A back press has already popped the stack, so only the parent's action bar and
    	// current-menu state are restored. This path needs _parent non-null, which navigateUp
    	// ensures by calling it only for sub-menus.
    	if(fromBackButton)
    	{
    		_parent.applyActionBarStyle();
    		parentContainer.currentMenuFragment = _parent;
    		return;
    	}
    	
    	if(isSubMenu && _parent != null)
    	 {
            MdiRevealMenuFragment myParent= _parent;
    	   	this.getActivity().getFragmentManager().popBackStack();
    	   	myParent.applyActionBarStyle();
    	   	parentContainer.currentMenuFragment = myParent;
    	  }
  }
	
	/**
	 * Pops one back stack entry per level and recurses to the parent. For example, two levels
	 * below the root, this pops twice, then the root restyles the bar and becomes
	 * currentMenuFragment.
	 */
	public void gotoRoot() { // happens when paretn requests - not initiated by user 
		
		if(_parent != null)
		{
			getActivity().getFragmentManager().popBackStack();
			_parent.gotoRoot();
		}
		else	
		{
			applyActionBarStyle(); // we are root, guarantee we are in root
			parentContainer.currentMenuFragment = this;
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> listView, View rowView, int position, long id) {
        
        // Negative positions are ignored.
        if (position < 0) return;   // you shouldn't have clicked here..
        
        XmlDom menuRowData = (XmlDom) listView.getItemAtPosition(position);
        
        /* Show sub menu if defined */
        if ( menuRowData.child("menu") != null )
        {
        	
        	// In SCEL mode, the clicked row becomes the selected one and the rows are rebuilt.
        	if(parentContainer.isSCELLottery) {
        		buttonListAdapter.setSelectedItem(position);
        		buttonListAdapter.notifyDataSetChanged();
        	}
        	
            // create new sub-menu fragment.
            if ( _subMenu == null ) {
                _subMenu = new MdiRevealMenuFragment();
                this.copyAppearance(_subMenu);
            }

            // The nested menu node is serialized and parsed again, so the sub-menu gets its own
            // DOM. If the parse fails, null reaches init, which throws AssertionError.
            XmlDom subMenuXMLData = null;
            try {
                subMenuXMLData = new XmlDom(menuRowData.child("menu").toString() );
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // Re-running init on a reused fragment gives it a new _menuItems list, so its next
            // onViewCreated builds a fresh adapter for the new items.
            this._subMenu.init(parentContainer, this, subMenuXMLData, this._filter);

            // Now open that sub-menu

            openSubMenu( _subMenu);
        } 
        else  // perform menu action 
        {
        	if(parentContainer.isSCELLottery) {
        		buttonListAdapter.setSelectedItem(position);
        		buttonListAdapter.notifyDataSetChanged();
        	}
        	
        	// A leaf action first unwinds any sub-menus, then shows the content, clears the list's
        	// choices and notifies the delegate.
        	if (_parent != null) {
        		gotoRoot();
        	}
        	
        	parentContainer.showContent(); // if invoking action, bring screen to front
        	this.getListView().clearChoices();
        	this.getListView().requestLayout();
        	
        	// The linkUri text and label are passed to buttonEngaged, and nothing is sent when no
        	// delegate is set.
        	String requestedPageName = menuRowData.child("linkUri").text();
        	
        	if (parentContainer._delegate != null) {
        		Log.d("debug", "MdiReveal Menu linkUri=="+requestedPageName+"label="+menuRowData.child("label").text());
        		parentContainer._delegate.buttonEngaged(parentContainer,requestedPageName, menuRowData.child("label").text());
        	}
        }
        
     }
    /**
     * Only sub-menus react; on the root this does nothing.
     */
    public void navigateUp(boolean fromBackPressed) {
    	if(isSubMenu)
    		close(fromBackPressed);
    }
    
/**
 * Without a custom action bar, nothing happens. The root hides the back icon: INVISIBLE keeps its
 * space for NM, and GONE removes it otherwise. The root also restores the container's title, and
 * SCEL shows the open color and the cancel icon. A sub-menu shows the back icon and its title, and
 * for SCEL it uses its selected color as the bar background and hides the cancel icon.
 */
public void applyActionBarStyle() {
	
	if(parentContainer.customActionBar == null)
		return;
	
	if(!isSubMenu) {
		if(parentContainer.isNMLottery)
			parentContainer.backIcon.setVisibility(View.INVISIBLE);
		else {
			parentContainer.backIcon.setVisibility(View.GONE);
			if(parentContainer.isSCELLottery) {
				parentContainer.customActionBar.setBackgroundDrawable(parentContainer._actionBarColorOpen.getDrawable());
				parentContainer.scelCancelIcon.setVisibility(View.VISIBLE);
			}
		}
	    parentContainer.resetTitle();
    }
	
	else
	{
		parentContainer.backIcon.setVisibility(View.VISIBLE);
	    parentContainer.setTitle( actionBarTitle );
	   
	    if(parentContainer.isSCELLottery && isSubMenu) {
	    	parentContainer.customActionBar.setBackgroundDrawable(selectedBgColor.getDrawable());
	    	parentContainer.scelCancelIcon.setVisibility(View.INVISIBLE);
	    	clickcount = 0;
	    }
	}
}
@Override
public void onResume() {
	super.onResume();
}


}
