/*
 * Binds one widget view to its definition and its data row. The widget holds the original
 * sourceDefinition and a working calculatedDefinition, which resetDefinition creates and
 * getDefinition creates on first use. setValue and the keyboard and command methods read
 * calculatedDefinition directly, so it must already exist when they run. setValue stores the raw
 * value, formats it according to the definition's format string and hands the result to the
 * WidgetView. As a keyboard target, the widget reports the raw value and turns typed input into a
 * command sent to the CommandListener along with the stored data row.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator;

import android.text.TextUtils;
import android.view.View;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.keyboard.KeyboardTarget;
import gr.dorbeno.sfa.ui.keyboard.parsing.FastInputInfo;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.WidgetView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.caching.Cacher;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public class LayoutWidget extends KeyboardTarget
{
	private final WidgetView widgetView;
	private CommandListener mCommandListener;
	/**
	 * Row last stored by keepData; it is passed to the listener with every command.
	 */
	private CursorRow mData;
	protected CustomViewDefinition calculatedDefinition;
	public CustomViewDefinition sourceDefinition;
	/**
	 * Raw value from the last setValue, before formatting; used to skip repeat image loads and
	 * returned as the keyboard's current text.
	 */
	protected String mValue_preFormat;

	LayoutWidget(final WidgetView pView, final CustomViewDefinition pOriginalDefinition)
	{
		widgetView = pView;
		sourceDefinition = pOriginalDefinition;

	}

	public WidgetView getWidgetView()
	{
		return widgetView;
	}

	public void setValue(String pValue)
	{

		CustomViewDefinition customViewDefinition = calculatedDefinition;

		// For image widgets, an unchanged raw value returns early so the image is not loaded
		// again. A null value never matches here, so null always goes through.
		if (widgetView instanceof ImageWidget && mValue_preFormat != null && mValue_preFormat.equals(pValue))
		{
			return;
		}


		mValue_preFormat = pValue;
		// The keyboard is notified after the raw value is stored, so getCurrentText already
		// returns the new value.
		reportValueChangedToKeyboard();
		if (!StringExtKt.isNullOrBlank(customViewDefinition.format))
		{
			if (customViewDefinition.format.equals("size"))
				pValue = NumberExtKt.bytesToFullText((long) NumberExtKt.doubleFromObject(pValue));
			else if (customViewDefinition.format.equals("prettifyFirebaseDate"))
			{
				if (pValue != null)
				{
					try
					{
						// This format only accepts the ISO form with 'T'. If parsing fails, the
						// raw value is shown unchanged.
						FastDateFormat instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						Date parse = instance.parse(pValue);
						pValue = DateTimeUtils.prettify(parse, DateTimeUtils.DateMode.DATETIME);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (customViewDefinition.format.equals("prettifyDate"))
			{
				FastDateFormat instance;
				// The input pattern is chosen by the value's shape: 'T' means ISO, '/' means
				// month-first, and anything else is parsed as a space-separated date and time.
				if (pValue != null && pValue.contains("T"))
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				}
				else if (pValue != null && pValue.contains("/"))
				{
					instance = DateFormatCacher.getFastDateFormat("MM/dd/yyyy HH:mm:ss");
				}
				else
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				if (pValue != null)
				{
					try
					{
						Date parse = instance.parse(pValue);
						pValue = DateTimeUtils.prettify(parse, DateTimeUtils.DateMode.DATETIME);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (customViewDefinition.format.equals("prettifyDateNoTime"))
			{
				FastDateFormat instance;
				if (pValue != null && pValue.contains("T"))
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				}
				else if (pValue != null && pValue.contains("/"))
				{
					instance = DateFormatCacher.getFastDateFormat("MM/dd/yyyy HH:mm:ss");
				}
				else
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				if (pValue != null)
				{
					try
					{
						Date parse = instance.parse(pValue);
						pValue = DateTimeUtils.prettify(parse, DateTimeUtils.DateMode.DATE);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (customViewDefinition.format.equals("prettifySQLDateShortNoTime"))
			{
				FastDateFormat instance;
				if (pValue != null && pValue.contains("T"))
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				}
				else if (pValue != null && pValue.contains("/"))
				{
					instance = DateFormatCacher.getFastDateFormat("MM/dd/yyyy HH:mm:ss");
				}
				else
				{
					instance = DateFormatCacher.getFastDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				if (pValue != null)
				{
					try
					{
						Date parse = instance.parse(pValue);
						// Output uses the locale's short date style, with no time.
						pValue = DateFormatCacher.getDateInstance(FastDateFormat.SHORT).format(parse);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (customViewDefinition.format.equals("prettifySQLDateSpan"))
			{
				try
				{
					// Expects "start,end". If both prettified texts begin with the same word W,
					// that word is dropped from the end part, giving "W a - b". A missing comma or
					// null value throws, and the raw value is kept.
					String[] split = pValue.split(",");
					String startText = DateTimeUtils.prettify(DateTimeUtils.getDateFromText(split[0]), DateTimeUtils.DateMode.DATETIME);
					String endText = DateTimeUtils.prettify(DateTimeUtils.getDateFromText(split[1]), DateTimeUtils.DateMode.DATETIME);
					String[] startWords = startText.split(" ");
					String[] endWords = endText.split(" ");
					pValue = startText + " - " + (startWords[0].equals(endWords[0]) ? endText.replace(endWords[0], "").trim() : endText);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (customViewDefinition.format.equals("fileSize"))
			{
				long lSize = (long) NumberExtKt.doubleFromObject(pValue);
				if (lSize <= 0)
				{
					pValue = "0";
				}
				else
				{
					String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
					// Number of 1024 steps: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so 1, and
					// 1536/1024 = 1.5 shows as "1.5 kB"; 1023 gives 0 and shows as "1,023 B".
					int digitGroups = (int) (Math.log10(lSize) / Math.log10(1024));
					pValue = new DecimalFormat("#,##0.#").format(lSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
				}
			}
			else if (!StringExtKt.isNullOrBlank(customViewDefinition.formatType))
			{
				if (pValue != null)
				{
					try
					{
						FastDateFormat fastDateFormat;
						if (pValue.contains("T"))
						{
							fastDateFormat = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						}
						else if (pValue.contains(":"))
						{
							fastDateFormat = DateFormatCacher.getFastDateFormat("yyyy-MM-dd HH:mm:ss");
						}
						else
						{
							fastDateFormat = DateFormatCacher.getFastDateFormat("yyyy-MM-dd");
						}
						Date parse = fastDateFormat.parse(pValue);
						pValue = DateFormatCacher.getFastDateFormat(customViewDefinition.format).format(parse);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (pValue == null)
				pValue = "";

			else
			{
				try
				{
					// Any other format is a DecimalFormat pattern: "#,##0.00" on 1234.5 gives
					// 1,234.50 with locale separators. The Cacher, when set, supplies the
					// formatter, and on failure the raw value is kept.
					double value = NumberExtKt.doubleFromObject(pValue);
					if (mCacher != null)
						pValue = mCacher.getDecimalFormat(customViewDefinition.format).format(value);
					else
						pValue = new DecimalFormat(customViewDefinition.format).format(value);


				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}


		if (widgetView != null)
		{
			widgetView.setValue(pValue);
		}
	}

	private Cacher mCacher;

	public void setCacher(final Cacher pCacher)
	{
		mCacher = pCacher;
	}

	public View getView()
	{
		return widgetView.getView();
	}

	public void setOnCommandListener(final CommandListener pCommandListener)
	{
		mCommandListener = pCommandListener;
	}

	public void keepData(final CursorRow pCurrentData)
	{
		mData = pCurrentData;
	}

	public CursorRow getData()
	{
		return mData;
	}

	// REGION::KEYBOARD TARGET

	@Override
	public String getCurrentText()
	{
		return this.mValue_preFormat;
	}

	@Override
	public void setValueFromKeyboard(String pText)
	{
		// Typed input does something only if the definition names a fast-input column and the
		// widget is enabled.
		if (calculatedDefinition.fastInputInfo != null && !TextUtils.isEmpty(calculatedDefinition.fastInputInfo.column))
		{
			if (resolveCalculatedStrValue(calculatedDefinition.enabled))
			{
				// Unlike executeCommand, no source widget is passed here.
				mCommandListener.onCommandTriggered(createKeyboardCommandDef(pText), mData, null, calculatedDefinition.variableResolver);
			}
		}
	}

	private CustomViewCommandDefinition createKeyboardCommandDef(final String pText)
	{
		CustomViewCommandDefinition customViewCommandDefinition = new CustomViewCommandDefinition();
		customViewCommandDefinition.type = "set_value_from_keyboard";
		customViewCommandDefinition.column = calculatedDefinition.fastInputInfo.column;
		// The typed text goes through unchanged as the command's constant value for the fast-input
		// column.
		customViewCommandDefinition.constValue = pText;
		customViewCommandDefinition.applyToStoreQty = calculatedDefinition.fastInputInfo.applyToStoreQty;
		return customViewCommandDefinition;
	}

	@Override
	public String getId()
	{
		return calculatedDefinition.id;
	}

	@Override
	public FastInputInfo getFastInputInfo()
	{
		return calculatedDefinition.fastInputInfo;
	}


	public boolean executeCommand()
	{
		try
		{
			if (hasCommand())
			{
				// Returns true once the command has been sent to the listener, and false if there
				// is no command or the send throws.
				mCommandListener.onCommandTriggered(calculatedDefinition.command, getData(), this, calculatedDefinition.variableResolver);
				return true;
			}
		}
		catch (Exception e)
		{
			// The error is reported only while a view exists.
			if (getView() != null)
			{
				ErrorReporter.reportError(e);
			}
		}
		return false;
	}

	public boolean hasCommand()
	{
		return mCommandListener != null && calculatedDefinition.command != null;
	}

	public CommandListener getCommandListener()
	{
		return mCommandListener;
	}

	public void resetDefinition()
	{
		// Replaces the working definition with sourceDefinition.copy(), dropping whatever was
		// applied to the previous working definition.
		this.calculatedDefinition = sourceDefinition.copy();
	}

	public CustomViewDefinition getDefinition()
	{
		if (calculatedDefinition == null)
		{
			resetDefinition();
		}
		return calculatedDefinition;
	}


	private boolean resolveCalculatedStrValue(String pValue)
	{
		// A missing value, or the literal text "null", counts as true, so a widget with no enabled
		// setting is treated as enabled.
		if (pValue == null || pValue.equalsIgnoreCase("null"))
		{
			return true;
		}
		return StringExtKt.getBool(pValue);
	}
}
