/*
 * Reads one view node of a list-item layout from an XmlPullUtils parser into raw attribute
 * strings, flags and integers, and consumes its "command" and "fast-input" child elements.
 * Compound attributes (location, margin, padding, size, corner radius) stay as raw strings until
 * initialize() splits them into the numeric fields, so initialize() must run after construction
 * before those fields are read. copy() and mergeWith() both call initialize() again, so the
 * numeric fields always come from the current raw strings. mergeWith() lays another definition's
 * set values over this one, and copy() builds a new instance from the raw values.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions;

import gr.dorbeno.sfa.ui.keyboard.parsing.FastInputInfo;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link CustomViewDefinition} represents a node found
 * inside a list item definition.
 *
 */

public class CustomViewDefinition {

	/**
	 * Location resolved from the constraints
	 */
	public static final float LOCATION_FROM_CONSTRAINT = -1.0f;
	/**
	 * Constraints - Alignment to parent
	 */
	public static final String PARENT = "parent";
	/**
	 * Alignment
	 */
	public static final String ALIGNMENT_START = "start";
	public static final String ALIGNMENT_END = "end";
	public static final String ALIGNMENT_CENTER = "center";
	public static final String ALIGNMENT_LEFT = "left";
	public static final String ALIGNMENT_RIGHT = "right";
	/**
	 * Text gravity
	 */
	public static final String GRAVITY_START = "start";
	public static final String GRAVITY_END = "end";
	public static final String GRAVITY_CENTER = "center";
	public static final String GRAVITY_LEFT = "left";
	public static final String GRAVITY_RIGHT = "right";
	/**
	 * Width and height
	 */
	public static final float SIZE_WRAP_CONTENT = -2.0f;
	/**
	 * resolveSize returns -1 for "expand" and -2 for "auto" or a blank part, while a literal "0"
	 * parses to 0.0 and so equals SIZE_MATCH_CONSTRAINTS.
	 */
	public static final float SIZE_MATCH_PARENT = -1.0f;
	public static final float SIZE_MATCH_CONSTRAINTS = 0.0f;
	/**
	 * View's ID
	 */
	public String id;
	/**
	 * View's type
	 */
	public String type;
	/**
	 * View's location - coordinates on the list item
	 */
	public float locationX;
	public float locationY;
	/**
	 * Raw "x,y" string; setLocationParams gives both coordinates -1 (LOCATION_FROM_CONSTRAINT)
	 * when it is blank, and 0 when it cannot be parsed.
	 */
	private String location;
	/**
	 * Paddings
	 */
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	/**
	 * Raw "left,top,right,bottom" string of integers, split into the four padding fields by
	 * setPaddingParams.
	 */
	private String padding;
	/**
	 * Margins
	 */
	public float marginLeft;
	public float marginTop;
	public float marginRight;
	public float marginBottom;
	/**
	 * Raw "left,top,right,bottom" string of floats, split into the four margin fields by
	 * setMarginParams.
	 */
	private String margin;
	/**
	 * Width and Height
	 */
	public float width;
	public float height;
	/**
	 * Raw "width,height" string; each part goes through resolveSize.
	 */
	private String size;
	/**
	 * Corner radius for backgrounds
	 */
	public float cornerRadiusTopLeft;
	public float cornerRadiusTopRight;
	public float cornerRadiusBottomRight;
	public float cornerRadiusBottomLeft;
	/**
	 * Raw "topLeft,topRight,bottomRight,bottomLeft" string, split in that order by
	 * setCornerRadiusParams.
	 */
	public String cornerRadius;
	/**
	 * The view's data information
	 */
	public String data;
	/**
	 * Text to be displayed on empty data value
	 */
	public String emptyData;
	/**
	 * View's style
	 */
	public String style;
	/**
	 * View's color
	 */
	public String color;
	/**
	 * View's visibility
	 */
	public String visibility;
	/**
	 * Visible flag
	 */
	public String visible;
	/**
	 * Enabled flag
	 */
	public String enabled;
	/**
	 * The view's text size
	 */
	public String fontSize;
	/**
	 * Extra parameter 1
	 */
	public String param1 = null;
	/**
	 * Extra parameter 2
	 */
	public String param2 = null;
	/**
	 * Extra parameter 3
	 */
	public String param3 = null;
	/**
	 * The total query
	 */
	public String totalQuery = null;
	/**
	 * The portion query
	 */
	public String portionQuery = null;
	/**
	 * The view's image extension
	 */
	public String imageExtension;
	/**
	 * The view's image source
	 */
	public String imageSource;
	/**
	 * The view's image scaling
	 */
	public String imageScaling;
	/**
	 * The view's command
	 */
	public CustomViewCommandDefinition command;
	/**
	 * View's alignment (start, end, left, right or center) ["start" by default]
	 */
	public String alignment;
	/**
	 * Text's gravity (start, end, left, right or center)
	 */
	public String gravity;
	/**
	 * Format
	 */
	public String format;
	public String formatType;
	public String varFormat;
	/**
	 * Fonts
	 */
	public String fontFamily;
	public String fontWeight;
	/**
	 * Constraints
	 */
	public String endToStartOf;
	/**
	 * Each constraint holds the attribute value as written, or PARENT when set through the
	 * align-top, align-bottom or center-vertical flags.
	 */
	public String startToEndOf;
	public String bottomToTopOf;
	public String topToBottomOf;
	public String startToStartOf;
	public String endToEndOf;
	public String bottomToBottomOf;
	public String topToTopOf;
	public String horizontalWeight;
	public String verticalWeight;
	/**
	 * -1 when the bias attribute is missing or unparseable; mergeWith treats -1 as "not set".
	 */
	public float horizontalBias;
	public float verticalBias;
	/**
	 * Variable-resolver for resolving nested variable replacements on data
	 */
	public VariableResolver variableResolver;
	/**
	 * Minimum and maximum values
	 */
	public int min;
	public int max;

	/**
	 * Maximum width
	 */
	public int maxWidth;
	/**
	 * Maximum lines for text to be displayed
	 */
	public int maxLines;
	/**
	 * Maximum characters for text to be displayed
	 */
	public int maxLength;
	/**
	 * Whether percentages are displayed
	 */
	public boolean displaysPercent;

	/**
	 * Image flags
	 */
	public boolean itemImage;
	public boolean adjust;
	public boolean isBase64;
	public boolean isDrawable;

	/**
	 * Set only by a "fast-input" child element, and then decimals is parsed from its decimals
	 * string.
	 */
	public FastInputInfo fastInputInfo;
	public int decimals;

	/**
	 * Defaults to "" rather than null when the "link" attribute is absent.
	 */
	public String link;

	/**
	 * Used only by copy(), which fills every field itself.
	 */
	private CustomViewDefinition() {
		// -- Enables copy --
	}

	/**
	 * Expects the parser on this view's START_TAG and reads all attributes first, because the
	 * child loop below moves the parser on. It returns with the parser on the view's END_TAG. The
	 * numeric layout fields stay unset until initialize() is called.
	 */
	CustomViewDefinition( XmlPullUtils parser ) throws IOException, XmlPullParserException {
		this.id = parser.getAttributeValue( "name" );
		this.type = parser.getAttributeValue( "type" );

		this.location = parser.getAttributeValue( "location" );

		this.margin = parser.getAttributeValue( "margin" );

		this.padding = parser.getAttributeValue( "padding" );

		this.size = parser.getAttributeValue( "size" );

		this.cornerRadius = parser.getAttributeValue( "corner-radius" );

		this.data = parser.getAttributeValue( "value" );

		this.emptyData = parser.getAttributeValue( "empty-value" );

		this.style = parser.getAttributeValue( "style" );

		this.color = parser.getAttributeValue( "color" );

		this.visible = parser.getAttributeValue( "visible" );

		this.visibility = parser.getAttributeValue( "visibility" );

		this.enabled = parser.getAttributeValue( "enabled" );

		this.fontSize = parser.getAttributeValue( "font-size" );

		this.param1 = parser.getAttributeValue( "param1" );

		this.param2 = parser.getAttributeValue( "param2" );

		this.param3 = parser.getAttributeValue( "param3" );

		// Both queries default to "" instead of null when absent.
		this.totalQuery = parser.getAttributeValue( "total-query", "" );

		this.portionQuery = parser.getAttributeValue( "portion-query", "" );

		this.imageExtension = parser.getAttributeValue( "image-extension" );

		this.imageSource = parser.getAttributeValue( "source" );

		this.imageScaling = parser.getAttributeValue( "scaling" );

		this.alignment = parser.getAttributeValue( "alignment" );

		this.gravity = parser.getAttributeValue( "gravity" );

		this.format = parser.getAttributeValue( "format" );

		this.formatType = parser.getAttributeValue( "format-type" );

		this.varFormat = parser.getAttributeValue( "var-format" );

		this.min = parser.getIntAttributeValue( "min" );

		this.max = parser.getIntAttributeValue( "max" );

		this.maxWidth = parser.getIntAttributeValue( "max-width" );

		this.maxLines = parser.getIntAttributeValue( "max-lines" );

		this.maxLength = parser.getIntAttributeValue( "max-length" );

		this.displaysPercent = parser.getBoolAttributeValue( "displays-percent" );

		this.itemImage = parser.getBoolAttributeValue( "item-image" );

		this.adjust = parser.getBoolAttributeValue( "adjust" );

		this.isBase64 = parser.getBoolAttributeValue( "is-base64" );

		this.isDrawable = parser.getBoolAttributeValue( "is-drawable" );

		this.fontFamily = parser.getAttributeValue( "font-family" );

		this.fontWeight = parser.getAttributeValue( "font-weight" );

		this.link = parser.getAttributeValue( "link", "" );

		// The short alias is read first and wins when both forms are present. The same holds for
		// "to-end-of", "above" and "below".
		this.endToStartOf = parser.getAttributeValue( "to-start-of" );
		if ( endToStartOf == null ) {
			endToStartOf = parser.getAttributeValue( "end-to-start-of" );
		}

		this.startToEndOf = parser.getAttributeValue( "to-end-of" );
		if ( startToEndOf == null ) {
			startToEndOf = parser.getAttributeValue( "start-to-end-of" );
		}

		this.bottomToTopOf = parser.getAttributeValue( "above" );
		if ( bottomToTopOf == null ) {
			bottomToTopOf = parser.getAttributeValue( "bottom-to-top-of" );
		}

		this.topToBottomOf = parser.getAttributeValue( "below" );
		if ( topToBottomOf == null ) {
			topToBottomOf = parser.getAttributeValue( "top-to-bottom-of" );
		}

		this.startToStartOf = parser.getAttributeValue( "start-to-start-of" );

		this.endToEndOf = parser.getAttributeValue( "end-to-end-of" );

		// The "align-bottom" flag is consulted only when no explicit bottom-to-bottom-of value
		// exists, and it pins the bottom to the parent.
		this.bottomToBottomOf = parser.getAttributeValue( "bottom-to-bottom-of" );
		if ( bottomToBottomOf == null ) {
			if ( parser.getBoolAttributeValue( "align-bottom" ) ) {
				bottomToBottomOf = PARENT;
			}
		}

		this.topToTopOf = parser.getAttributeValue( "top-to-top-of" );
		if ( topToTopOf == null ) {
			if ( parser.getBoolAttributeValue( "align-top" ) ) {
				topToTopOf = PARENT;
			}
		}

		this.horizontalWeight = parser.getAttributeValue( "horizontal-weight" );

		this.verticalWeight = parser.getAttributeValue( "vertical-weight" );

		// The bias stays -1 when the attribute is missing or fails to parse. For example, "0.3"
		// gives 0.3 and "abc" gives -1.
		String value = parser.getAttributeValue( "horizontal-bias" );
		float bias = -1.0f;
		try {
			if ( value != null ) {
				bias = Float.parseFloat( value );
			}
		} catch ( Exception e ) {
		}
		this.horizontalBias = bias;

		value = parser.getAttributeValue( "vertical-bias" );
		bias = -1.0f;
		try {
			if ( value != null ) {
				bias = Float.parseFloat( value );
			}
		} catch ( Exception e ) {
		}
		this.verticalBias = bias;

		// Runs after the explicit and align-* constraints are resolved, so center-vertical takes
		// effect only if neither vertical edge is constrained yet. For example, align-top="true"
		// with center-vertical="true" leaves only topToTopOf set.
		if ( ( topToTopOf == null ) && ( bottomToBottomOf == null ) ) {
			if ( parser.getBoolAttributeValue( "center-vertical" ) ) {
				topToTopOf = PARENT;
				bottomToBottomOf = PARENT;
			}
		}

		// The loop ends at the first END_TAG reached at this level. Each handled child must
		// therefore leave the parser where the next next() call lands on a sibling or on this
		// view's END_TAG. Unknown children are skipped together with their subtree.
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}

			String name = parser.getName();
			if ( "command".equals( name ) ) {
				this.command = new CustomViewCommandDefinition( parser );
			} else if ( "fast-input".equals( name ) ) {
				this.fastInputInfo = new FastInputInfo( parser );
				// A missing or non-numeric decimals value makes Integer.parseInt throw
				// NumberFormatException, which escapes the constructor.
				this.decimals = Integer.parseInt( fastInputInfo.decimals );
				parser.next();
			} else {
				parser.skip();
			}
		}
	}

	/**
	 * Rebuilds every derived numeric field from the raw strings, so calling it again after the raw
	 * strings change brings the fields back in line. Each setter falls back to its own defaults on
	 * bad input instead of throwing.
	 */
	public void initialize() {
		setLocationParams();
		setMarginParams();
		setPaddingParams();
		setSizeParams();
		setCornerRadiusParams();

		if ( this.command != null ) {
			this.command.initialize();
		}

		// After this, alignment is never blank, because an empty or missing value becomes "start".
		if ( StringExtKt.isNullOrBlank( this.alignment ) ) {
			this.alignment = ALIGNMENT_START;
		}
	}

	/**
	 * Results for sample input: "10,20" gives (10, 20), and a blank value gives (-1, -1), meaning
	 * the location is resolved from constraints. Both "10" and "10,abc" throw partway through, and
	 * the catch resets both coordinates to 0.
	 */
	private void setLocationParams() {
		try {
			if ( StringExtKt.isNullOrBlank( this.location ) ) {
				this.locationX = LOCATION_FROM_CONSTRAINT;
				this.locationY = LOCATION_FROM_CONSTRAINT;
				return;
			}
			String[] params = this.location.split( "," );
			this.locationX = Float.parseFloat( params[0] );
			this.locationY = Float.parseFloat( params[1] );
		} catch ( Exception e ) {
			this.locationX = 0;
			this.locationY = 0;
		}
	}

	/**
	 * A null margin or fewer than four parts throws, and the catch sets all four margins to 0,
	 * even those already parsed. For example, "4,8" gives 0,0,0,0. Any parts past the fourth are
	 * ignored.
	 */
	private void setMarginParams() {
		try {
			String[] params = this.margin.split( "," );
			this.marginLeft = Float.parseFloat( params[0] );
			this.marginTop = Float.parseFloat( params[1] );
			this.marginRight = Float.parseFloat( params[2] );
			this.marginBottom = Float.parseFloat( params[3] );
		} catch ( Exception e ) {
			this.marginLeft = 0;
			this.marginTop = 0;
			this.marginRight = 0;
			this.marginBottom = 0;
		}
	}

	/**
	 * Uses Integer.parseInt, so a decimal part such as "1.5" fails and every padding becomes 0.
	 */
	private void setPaddingParams() {
		try {
			String[] params = this.padding.split( "," );
			this.paddingLeft = Integer.parseInt( params[0] );
			this.paddingTop = Integer.parseInt( params[1] );
			this.paddingRight = Integer.parseInt( params[2] );
			this.paddingBottom = Integer.parseInt( params[3] );
		} catch ( Exception e ) {
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
		}
	}

	/**
	 * Example: "50%,auto" gives width 0.5 and height -2. A missing size, or a single part such as
	 * "expand", throws and leaves both dimensions at SIZE_WRAP_CONTENT.
	 */
	private void setSizeParams() {
		try {
			String[] params = this.size.split( "," );
			this.width = resolveSize( params[0] );
			this.height = resolveSize( params[1] );
		} catch ( Exception e ) {
			this.width = SIZE_WRAP_CONTENT;
			this.height = SIZE_WRAP_CONTENT;
		}
	}

	/**
	 * Same all-or-nothing rule as the margins: any failure sets all four radii to 0.
	 */
	private void setCornerRadiusParams() {
		try {
			String[] params = this.cornerRadius.split( "," );
			this.cornerRadiusTopLeft = Float.parseFloat( params[0] );
			this.cornerRadiusTopRight = Float.parseFloat( params[1] );
			this.cornerRadiusBottomRight = Float.parseFloat( params[2] );
			this.cornerRadiusBottomLeft = Float.parseFloat( params[3] );
		} catch ( Exception e ) {
			this.cornerRadiusTopLeft = 0;
			this.cornerRadiusTopRight = 0;
			this.cornerRadiusBottomRight = 0;
			this.cornerRadiusBottomLeft = 0;
		}
	}

	/**
	 * Checks run in order: blank, "expand", "auto" (the last two ignoring case), then a
	 * percentage, then a plain number. Percentages come back as fractions, so "50%" gives 0.5, and
	 * "100%" and "1" both give 1.0. Other text throws NumberFormatException, which setSizeParams
	 * catches.
	 */
	private float resolveSize( String size ) {
		if ( StringExtKt.isNullOrBlank( size ) ) {
			return SIZE_WRAP_CONTENT;
		}
		if ( size.equalsIgnoreCase( "expand" ) ) {
			return SIZE_MATCH_PARENT;
		}
		if ( size.equalsIgnoreCase( "auto" ) ) {
			return SIZE_WRAP_CONTENT;
		}
		if ( size.contains( "%" ) ) {
			return Float.parseFloat( size.replace( "%", "" ) ) / 100f;
		}
		return Float.parseFloat( size );
	}

	/**
	 * Copies the raw strings and scalar values but not the derived numeric fields such as width or
	 * marginLeft, which initialize() recomputes. The new instance shares the command and
	 * variableResolver references, while fastInputInfo goes through FastInputInfo.copy().
	 */
	public CustomViewDefinition copy() {
		CustomViewDefinition result = new CustomViewDefinition();
		result.id = this.id;
		result.type = this.type;
		result.location = this.location;
		result.margin = this.margin;
		result.padding = this.padding;
		result.size = this.size;
		result.cornerRadius = this.cornerRadius;
		result.data = this.data;
		result.emptyData = this.emptyData;
		result.style = this.style;
		result.color = this.color;
		result.visible = this.visible;
		result.visibility = this.visibility;
		result.enabled = this.enabled;
		result.fontSize = this.fontSize;
		result.param1 = this.param1;
		result.param2 = this.param2;
		result.param3 = this.param3;
		result.portionQuery = this.portionQuery;
		result.totalQuery = this.totalQuery;
		result.imageExtension = this.imageExtension;
		result.imageSource = this.imageSource;
		result.imageScaling = this.imageScaling;
		result.command = this.command;
		result.alignment = this.alignment;
		result.gravity = this.gravity;
		result.format = this.format;
		result.formatType = this.formatType;
		result.varFormat = this.varFormat;
		result.endToStartOf = this.endToStartOf;
		result.startToStartOf = this.startToStartOf;
		result.startToEndOf = this.startToEndOf;
		result.endToEndOf = this.endToEndOf;
		result.bottomToTopOf = this.bottomToTopOf;
		result.bottomToBottomOf = this.bottomToBottomOf;
		result.topToBottomOf = this.topToBottomOf;
		result.topToTopOf = this.topToTopOf;
		result.horizontalWeight = this.horizontalWeight;
		result.verticalWeight = this.verticalWeight;
		result.horizontalBias = this.horizontalBias;
		result.verticalBias = this.verticalBias;
		result.variableResolver = this.variableResolver;
		result.min = this.min;
		result.max = this.max;
		result.maxWidth = this.maxWidth;
		result.maxLines = this.maxLines;
		result.maxLength = this.maxLength;
		result.displaysPercent = this.displaysPercent;
		result.itemImage = this.itemImage;
		result.adjust = this.adjust;
		result.isBase64 = this.isBase64;
		result.isDrawable = this.isDrawable;
		result.fontFamily = this.fontFamily;
		result.fontWeight = this.fontWeight;
		result.decimals = this.decimals;
		result.link = this.link;

		if ( fastInputInfo != null ) {
			result.fastInputInfo = this.fastInputInfo.copy();
		}

		// Without this, the copy's location, margin, padding, size and radius fields would stay at
		// 0. It also calls initialize() on the command object shared with this instance.
		result.initialize();
		return result;
	}

	/**
	 * The other definition's non-null strings replace this one's values. However, param1 to
	 * param3, the two queries, adjust and link are taken from it unconditionally, even when null.
	 * id, variableResolver, min, max, maxWidth, maxLines, maxLength and the displaysPercent,
	 * itemImage, isBase64 and isDrawable flags keep this instance's values.
	 */
	void mergeWith( CustomViewDefinition customViewDefinition ) {
		this.type = ( customViewDefinition.type != null ) ? customViewDefinition.type : type;
		this.location = ( customViewDefinition.location != null ) ? customViewDefinition.location : location;
		this.margin = ( customViewDefinition.margin != null ) ? customViewDefinition.margin : margin;
		this.padding = ( customViewDefinition.padding != null ) ? customViewDefinition.padding : padding;
		this.size = ( customViewDefinition.size != null ) ? customViewDefinition.size : size;
		this.cornerRadius = ( customViewDefinition.cornerRadius != null ) ? customViewDefinition.cornerRadius : cornerRadius;
		this.data = ( customViewDefinition.data != null ) ? customViewDefinition.data : data;
		this.emptyData = ( customViewDefinition.emptyData != null ) ? customViewDefinition.emptyData : emptyData;
		this.style = ( customViewDefinition.style != null ) ? customViewDefinition.style : style;
		this.color = ( customViewDefinition.color != null ) ? customViewDefinition.color : color;
		this.visible = ( customViewDefinition.visible != null ) ? customViewDefinition.visible : visible;
		this.visibility = ( customViewDefinition.visibility != null ) ? customViewDefinition.visibility : visibility;
		this.enabled = ( customViewDefinition.enabled != null ) ? customViewDefinition.enabled : enabled;
		this.fontSize = ( customViewDefinition.fontSize != null ) ? customViewDefinition.fontSize : fontSize;
		this.param1 = customViewDefinition.param1;
		this.param2 = customViewDefinition.param2;
		this.param3 = customViewDefinition.param3;
		this.portionQuery = customViewDefinition.portionQuery;
		this.totalQuery = customViewDefinition.totalQuery;
		this.imageExtension = ( customViewDefinition.imageExtension != null ) ? customViewDefinition.imageExtension : imageExtension;
		this.imageSource = ( customViewDefinition.imageSource != null ) ? customViewDefinition.imageSource : imageSource;
		this.imageScaling = ( customViewDefinition.imageScaling != null ) ? customViewDefinition.imageScaling : imageScaling;
		this.command = ( customViewDefinition.command != null ) ? customViewDefinition.command : command;
		this.alignment = ( customViewDefinition.alignment != null ) ? customViewDefinition.alignment : alignment;
		this.gravity = ( customViewDefinition.gravity != null ) ? customViewDefinition.gravity : gravity;
		this.format = ( customViewDefinition.format != null ) ? customViewDefinition.format : format;
		this.formatType = ( customViewDefinition.formatType != null ) ? customViewDefinition.formatType : formatType;
		this.varFormat = ( customViewDefinition.varFormat != null ) ? customViewDefinition.varFormat : varFormat;
		this.fontFamily = ( customViewDefinition.fontFamily != null ) ? customViewDefinition.fontFamily : fontFamily;
		this.fontWeight = ( customViewDefinition.fontWeight != null ) ? customViewDefinition.fontWeight : fontWeight;
		this.fastInputInfo = ( customViewDefinition.fastInputInfo != null ) ? customViewDefinition.fastInputInfo.copy() : fastInputInfo;
		// decimals follows whether the other side has fast-input info, not its own value, so a
		// parsed 0 still overrides.
		this.decimals = ( customViewDefinition.fastInputInfo != null ) ? customViewDefinition.decimals : decimals;
		this.endToStartOf = ( customViewDefinition.endToStartOf != null ) ? customViewDefinition.endToStartOf : endToStartOf;
		this.startToStartOf = ( customViewDefinition.startToStartOf != null ) ? customViewDefinition.startToStartOf : startToStartOf;
		this.startToEndOf = ( customViewDefinition.startToEndOf != null ) ? customViewDefinition.startToEndOf : startToEndOf;
		this.endToEndOf = ( customViewDefinition.endToEndOf != null ) ? customViewDefinition.endToEndOf : endToEndOf;
		this.bottomToTopOf = ( customViewDefinition.bottomToTopOf != null ) ? customViewDefinition.bottomToTopOf : bottomToTopOf;
		this.bottomToBottomOf = ( customViewDefinition.bottomToBottomOf != null ) ? customViewDefinition.bottomToBottomOf : bottomToBottomOf;
		this.topToBottomOf = ( customViewDefinition.topToBottomOf != null ) ? customViewDefinition.topToBottomOf : topToBottomOf;
		this.topToTopOf = ( customViewDefinition.topToTopOf != null ) ? customViewDefinition.topToTopOf : topToTopOf;
		this.horizontalWeight = ( customViewDefinition.horizontalWeight != null ) ? customViewDefinition.horizontalWeight : horizontalWeight;
		this.verticalWeight = ( customViewDefinition.verticalWeight != null ) ? customViewDefinition.verticalWeight : verticalWeight;
		// The constructor stores -1 for a missing bias, so an attribute written as exactly "-1"
		// cannot override this value.
		this.horizontalBias = ( customViewDefinition.horizontalBias != -1.0f ) ? customViewDefinition.horizontalBias : horizontalBias;
		this.verticalBias = ( customViewDefinition.verticalBias != -1.0f ) ? customViewDefinition.verticalBias : verticalBias;
		this.adjust = customViewDefinition.adjust;
		this.link = customViewDefinition.link;
		// Re-derives the numeric fields from the merged raw strings and defaults a still-blank
		// alignment to "start".
		this.initialize();
	}
}
