/*
 * Form screen that submits a card top-up in one of two modes chosen by type. Type 1 sends the
 * phone, card number and password as strings. Type 2 adds an amount choice and builds an
 * MD5-signed, '&'-joined form that is sent as raw bytes. The left soft key checks the fields,
 * clears pending and calls startHeartbeat. getCommand, getRequestSize and saveState then describe
 * and write the request, and loadState reads the reply and shows it in a MessageScreen. pending is
 * true whenever no submission is outstanding, and that keeps getCommand at 0.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class CardTopUpPage extends BaseScreen {
	protected final void drawContent(final Graphics g) {
		g.setFont(Config.font);
		
		g.setColor(Config.titleColor);
		// Only types 1 and 2 have a title; any other type draws just the form items.
		if (type == 1) {
			g.drawString("年卡充值", titleIconWidth, Config.baseline, Graphics.LEFT | Graphics.TOP);
		} else if (type == 2) {
			g.drawString("神州行卡密充值", titleIconWidth, Config.baseline, Graphics.LEFT | Graphics.TOP);
		}
		
		for (int i = 0; i < items.length; ++i)
			items[i].paint(g);
	}
	
    public final void onKeyPressed(int keyCode) {
		// While a message is on screen, keys go to the base class and the form ignores them.
		if (showingMessage) {
    		super.onKeyPressed(keyCode);
    		return;
    	}
    	if (keyCode == Config.keySoftLeft || keyCode == '*') {
    		// An empty card number or password shows alert 100, and nothing is sent.
    		if (cardNumberField.getLength() <= 0) {
    			showAlert("卡号输入错误, 请重新输入!", this, 100);
    		} else if (passwordField.getLength() <= 0) {
    			showAlert("密码输入错误, 请重新输入!", this, 100);
    		} else {
    			// Clearing pending makes getCommand return 1203 until loadState sets it again.
    			pending = false;
    			if (type == 1) {
    				// Type 1 needs no prepared buffer, because saveState writes the field texts
    				// directly.
    				startHeartbeat();
    			} else if (type == 2) {

    				String inputCharset = "1";
    				String bgUrl = "http://www.vendor.example/product/99bill_Receive_WAP.aspx";
    				String version = "v2.0";
    				String language = "1";
    				String signType = "1";
    				String payType = "52";
    				String merchantAcctId = "MERCHANT_ACCOUNT_ID";
    				String payerName = "";
    				String payerContactType = "1";
    				String payerContact = "";
    				String cardNumber = cardNumberField.getText();
    				String cardPwd = passwordField.getText();
    				// The order id is the phone string followed by the current time in
    				// milliseconds, so each submission gets a new id.
    				String orderId = Config.phone + System.currentTimeMillis();
    				// The amount is the selected value with "00" appended, so a selection of 100
    				// becomes "10000".
    				String orderAmount = amountChoice.getValue() + "00";
    				String fullAmountFlag = "1";
    				Calendar instance = Calendar.getInstance();
    				int year = instance.get(Calendar.YEAR);
    				// Calendar.MONTH counts from 0, hence the +1.
    				int month = instance.get(Calendar.MONTH) + 1;
    				int date = instance.get(Calendar.DATE);
    				int hour = instance.get(Calendar.HOUR_OF_DAY);
    				int minute = instance.get(Calendar.MINUTE);
    				int sec = instance.get(Calendar.SECOND);
    				// Builds a stamp of year, month, day, hour, minute and second with nothing
    				// between them; each part after the year goes through Config.padNumber with
    				// width 2.
    				String orderTime = year + "" + Config.padNumber(month, 2) + "" + Config.padNumber(date, 2) + "" + Config.padNumber(hour, 2)
    						+ "" + Config.padNumber(minute, 2) + "" + Config.padNumber(sec, 2);
    				String key = "SIGN_KEY";
    				String ext1 = Config.phone;
    				String ext2 = saleField.getText();
    				
    				String productName = "mobileestock";
    				String productNum = "1";
    				String productId = "";
    				String productDesc = "";
    				String ext3 = "";
    				
    				// text to be signed: empty values are skipped
    				String signRes0 = "";
    				signRes0 = appendParamIfPresent(signRes0, "inputCharset", inputCharset);
    				signRes0 = appendParamIfPresent(signRes0, "bgUrl", bgUrl);
    				signRes0 = appendParamIfPresent(signRes0, "version", version);
    				signRes0 = appendParamIfPresent(signRes0, "language", language);
    				signRes0 = appendParamIfPresent(signRes0, "signType", signType);
    				signRes0 = appendParamIfPresent(signRes0, "merchantAcctId", merchantAcctId);
    				signRes0 = appendParamIfPresent(signRes0, "payerName", UrlEncoder.encode(payerName));
    				signRes0 = appendParamIfPresent(signRes0, "payerContactType", payerContactType);
    				signRes0 = appendParamIfPresent(signRes0, "payerContact", payerContact);
    				signRes0 = appendParamIfPresent(signRes0, "orderId", orderId);
    				signRes0 = appendParamIfPresent(signRes0, "orderAmount", orderAmount);
    				signRes0 = appendParamIfPresent(signRes0, "payType", payType);
    				signRes0 = appendParamIfPresent(signRes0, "cardNumber", cardNumber);
    				signRes0 = appendParamIfPresent(signRes0, "cardPwd", cardPwd);
    				signRes0 = appendParamIfPresent(signRes0, "fullAmountFlag", fullAmountFlag);
    				signRes0 = appendParamIfPresent(signRes0, "orderTime", orderTime);
    				signRes0 = appendParamIfPresent(signRes0, "productName", UrlEncoder.encode(productName));
    				signRes0 = appendParamIfPresent(signRes0, "productNum", productNum);
    				signRes0 = appendParamIfPresent(signRes0, "productId", productId);
    				signRes0 = appendParamIfPresent(signRes0, "productDesc", UrlEncoder.encode(productDesc));
    				signRes0 = appendParamIfPresent(signRes0, "ext1", UrlEncoder.encode(ext1));
    				signRes0 = appendParamIfPresent(signRes0, "ext2", UrlEncoder.encode(ext2));

    				// The key is appended last and exists only in the hashed text; the posted data
    				// carries signMsg in its place.
    				signRes0 = appendParamIfPresent(signRes0, "key", key);
    				
    				// The MD5 of the whole joined string becomes the signMsg value.
    				String signRes1 = Md5.hash(signRes0);
    				
    				String postData = "";
    				// Unlike the signed text, appendParam keeps empty values, so an empty field is
    				// posted as "&payerName=".
    				postData  = appendParam(postData, "inputCharset", inputCharset);
    				postData  = appendParam(postData, "bgUrl", bgUrl);
    				postData  = appendParam(postData, "version", version);
    				postData  = appendParam(postData, "language", language);
    				postData  = appendParam(postData, "signType", signType);
    				postData  = appendParam(postData, "merchantAcctId", merchantAcctId);
    				postData  = appendParam(postData, "payerName", payerName);
    				postData  = appendParam(postData, "payerContactType", payerContactType);
    				postData  = appendParam(postData, "payerContact", payerContact);
    				postData  = appendParam(postData, "orderId", orderId);
    				postData  = appendParam(postData, "orderAmount", orderAmount);
    				postData  = appendParam(postData, "payType", payType);
    				postData  = appendParam(postData, "cardNumber", cardNumber);
    				postData  = appendParam(postData, "cardPwd", cardPwd);
    				postData  = appendParam(postData, "fullAmountFlag", fullAmountFlag);
    				postData  = appendParam(postData, "orderTime", orderTime);
    				postData  = appendParam(postData, "productName", productName);
    				postData  = appendParam(postData, "productNum", productNum);
    				postData  = appendParam(postData, "productId", productId);
    				postData  = appendParam(postData, "productDesc", productDesc);
    				postData  = appendParam(postData, "ext1", ext1);
    				postData  = appendParam(postData, "ext2", ext2);

    				postData  = appendParam(postData, "signMsg", signRes1);
    				
    				// requestData has to be set before startHeartbeat, because saveState and
    				// getRequestSize read it for type 2.
    				requestData = postData.getBytes();
    				
    				startHeartbeat();
    			}
    		}
    		return;
    	}
    	if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
	    	// Focus wraps: Up from the first item goes to the last, and Down from the last goes to
	    	// the first.
	    	items[focusIndex].setFocused(false);
			if (keyCode == Config.keyUp) {
				if (--focusIndex < 0)
					focusIndex = items.length - 1;
			} else if (++focusIndex >= items.length)
		        focusIndex = 0;
		    items[focusIndex].setFocused(true);
		    
		    // The on-screen keypad appears only when it is enabled and the newly focused item is a
		    // TextItem.
		    if (Config.keypadEnabled && items[focusIndex] instanceof TextItem)
		    	showKeypad = true;
		    else
		    	showKeypad = false;
		    
	        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
	        return;
    	} else if (items[focusIndex].handleKey(keyCode)) {
	        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
	        return;
    	} else if (keyCode == Config.keySoftRight || keyCode == '#') {
	        // While a request is running, the right key cancels it instead of leaving the page.
	        if (connecting) {
        		connecting = false;
        		stopHeartbeat();
        		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        	} else if (Config.softKeyMode != 0 || keyCode == '#') {
        		MainCanvas.instance.setScreen(null);
        	} else
        	if ((items[focusIndex] == cardNumberField && cardNumberField.getLength() == 0)
        		|| (items[focusIndex] == passwordField && passwordField.getLength() == 0)) {
            	// In soft key mode 0, the right key closes the page only when the focused field is
            	// the card or password field and that field is empty.
            	MainCanvas.instance.setScreen(null);
			}
	        return;
    	}
    }

	private OptionSelector amountChoice = null;
	private TextItem cardNumberField = null;
	private TextItem passwordField = null;
	private TextItem saleField = null;
	/**
	 * Selects the mode: 1 or 2. Any other value gets three fields, no title, request size 0 and
	 * service kind 0.
	 */
	private int type;
	private int focusIndex = 0;
	private FormItem[] items;
	/**
	 * The signed form of a type 2 submission, built when the left soft key is pressed; it is null
	 * before that.
	 */
	private byte[] requestData = null;
	public final boolean loadState(final DataInputStream r, final HttpWorker worker) {
		try {
			// A reply, or a failure while reading it, ends the busy state shown by connecting.
			connecting = false;
			// If the worker has been stopped, the reply is not read.
			if (worker.stopped)
				return true;
			String str;
			if (type == 1) {
				// A type 1 reply is an int result followed by a message; result 0 shows code 500,
				// and any other result shows 501.
				int result = r.readInt();
				str = Config.readString(r);
				if (result == 0) {
					MainCanvas.instance
							.setScreen(new MessageScreen(this, 500, str));
				} else {
					MainCanvas.instance
							.setScreen(new MessageScreen(this, 501, str));
				}
			} else {
				// read at most 1024 bytes of the reply
				int count = 0;
				final byte[] data = new byte[1024];
				int read;
				// Reading stops when the buffer is full or when read returns 0 or -1; count ends
				// as the number of bytes filled.
				for (; count < 1024 && (read = r.read(data, count, 1024 - count)) > 0; count += read) {
				}
				final StringBuffer buffer = new StringBuffer();
				int pos = 0;
				// Decodes UTF-8 by hand. Zero bytes, stray continuation bytes and bytes with seven
				// or eight leading ones are skipped one byte at a time; ASCII moves one byte, and
				// a multi-byte character moves by its length.
				while (pos < count) {
					final int length = utf8SequenceLength(data[pos]);
					if (length == -1) {
						pos++;
						continue;
					}
					final char ch = decodeUtf8Char(data, pos, length);
					if (length == 0) {
						pos++;
					} else {
						pos += length;
					}
					buffer.append(ch);
				}
				String text = buffer.toString();
				String startTag;
				String endTag;
				int startTagLength;
				// In networkMode 0 the body lies between a \003 char and '&'; in the other modes
				// it lies between <p> and <br/>.
				if (Config.networkMode == 0) {
					startTag = "\003";
					endTag = "&";
					startTagLength = 1;
				} else {
					startTag = "<p>";
					endTag = "<br/>";
					startTagLength = 3;
				}
				
				int bodyStartPos = text.indexOf(startTag);
				int bodyEndPos = text.indexOf(endTag);
				// The text is cut only when both markers are found after index 0; otherwise the
				// whole reply is kept.
				if (bodyStartPos > 0 && bodyEndPos > 0) {
					text = text.substring(bodyStartPos + startTagLength, bodyEndPos);
				}
				
				text = text + "\n操盘手提示：支付请求已提交，稍候我们会以短信通知您支付结果，"
						+ "请注意查收，感谢您订购操盘手软件！";
				MainCanvas.instance.setScreen(new MessageScreen(this, 101, text));
			}
			// Setting pending again returns getCommand to 0, and stopping the worker ends the
			// exchange.
			pending = true;
			worker.stopped = true;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * For type 1, the three strings written here are the ones getRequestSize sums with
	 * Config.utfLength, so the two must stay in step.
	 */
	public final void saveState(final DataOutputStream w) {
		try {
			if (type == 1) {
				Config.writeString(w, Config.phone);
				Config.writeString(w, cardNumberField.getText());
				Config.writeString(w, passwordField.getText());
			} else {
				w.write(requestData);
			}
			// connecting makes the right key cancel instead of close until loadState runs.
			connecting = true;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} catch (Exception ignored) {
		}
	}
	
	
	/**
	 * Returns the byte count of what saveState writes for the current type.
	 */
	public final int getRequestSize() {
		if (type == 1) {
			return Config.utfLength(Config.phone) + Config.utfLength(cardNumberField.getText()) + Config.utfLength(passwordField.getText());
		} else if (type == 2) {
			return requestData.length;
		} else {
			return 0;
		}
	}
	public final short getCommand() {
		// Returns 1203 only while a submission is outstanding, that is while pending is false.
		return (short)(pending ? 0 : 1203);
	}
	
	public final short getServiceKind() {
		if (type == 1) {
			return 2;
		} else if (type == 2) {
			return 3;
		} else {
			return 0;
		}
	}
	
	public final boolean isClosable() {
		return false;
	}

	/**
	 * Joins name=value pairs with '&' and keeps empty values; the first call passes the literal ""
	 * and so gets no leading '&'.
	 */
	private static String appendParam(String source, String name, String value) {
		if (source != "")
			source += "&" + name + "=" + value;
		else
			source += name + "=" + value;
		return source;
	}
	/**
	 * Works like appendParam but drops any pair whose value is empty, and puts '&' only between
	 * pairs that are kept.
	 */
	private static String appendParamIfPresent(String source, String name, String value) {
		if (source.equals("")) {
			if (!value.equals(""))
				source += name + "=" + value;
		} else {
			if (!value.equals(""))
				source += "&" + name + "=" + value;
		}
		return source;
	}	
	/**
	 * Taps go to the base class first. Otherwise the first item whose bounds strictly contain y is
	 * the one tapped.
	 */
	protected final boolean onPointerReleased(final int x, final int y) {
        if (super.onPointerReleased(x, y))
        	return true;
		// check item in which area
		int oldFocusIndex = -1;
		for (int i = 0; i < items.length; ++i) {
			if (y > items[i].bounds.top && y < items[i].bounds.bottom) {
				oldFocusIndex = i;
				break;
			}
		}

		if (oldFocusIndex >= 0) {
            if (items[oldFocusIndex] == amountChoice) {
                // Taps within barHeight of the left or right edge of the amount row are forwarded
                // as left or right key presses.
                if (x < barHeight) {
                	// on press left arrow
                    onKeyPressed(Config.keyLeft);
                } else if (x > screenWidth - barHeight) {
                	// on press right arrow
                    onKeyPressed(Config.keyRight);
                }
            }
			if (focusIndex != oldFocusIndex) {
		    	items[focusIndex].setFocused(false);
		    	focusIndex = oldFocusIndex;
			    items[focusIndex].setFocused(true);
			    
			    if (Config.keypadEnabled && items[focusIndex] instanceof TextItem)
			    	showKeypad = true;
			    else
			    	showKeypad = false;
			    
			    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
			// Any tap on an item row is consumed, even if the focus does not change.
			return true;
		}
			
		return false;
	}
	public CardTopUpPage(final BaseScreen parent, final int type) {
		super(parent);
		this.type = type;

		okLabel = "充值";
		allowKeyboard = false;
		// The page starts idle: pending is true, so getCommand stays at 0 until the user submits.
		pending = true;
		
		int[] amountIndices = null;
		String[] amountLabels = null;
		if (this.type == 2) {
			items = new FormItem[4];
			amountIndices = new int[] {50, 100, 300, 500};
			amountLabels = new String[] {"50元", "100元", "300元", "500元" };
			amountChoice = new OptionSelector(amountIndices, amountLabels);
			items[0] = amountChoice;
			cardNumberField = new TextItem("卡号:", 17);
			items[1] = cardNumberField;
			passwordField = new TextItem("密码:", 18);
			items[2] = passwordField;
			saleField = new TextItem("销售:", 12);
			items[3] = saleField;
			saleField.setHint("_可以为空");
		} else {
			items = new FormItem[3];
			cardNumberField = new TextItem("卡号:", 11);
			items[0] = cardNumberField;
			passwordField = new TextItem("密码:", 6);
			items[1] = passwordField;
			saleField = new TextItem("销售:", 12);
			items[2] = saleField;
			saleField.setHint("_可以为空");
		}
		for (int i = 0; i < items.length; ++i) {
			// Row i starts at (i+1)*(barHeight+4), which leaves the top bar for the title; with
			// barHeight 20 the rows start at 24, 48 and 72, and each ends 19 pixels lower.
			final int y = (i + 1) * (barHeight + 4);
			items[i].setBounds(0, y, screenWidth, y + barHeight - 1);
		}
		items[0].setFocused(true);
	    if (Config.keypadEnabled && items[focusIndex] instanceof TextItem)
	    	showKeypad = true;
	    else
	    	showKeypad = false;
	}

	/**
	 * Counts the leading 1 bits of the byte: 0 means ASCII, and 2 to 6 marks a lead byte, so 0xE4
	 * (1110 0100) gives 3. A zero byte, a continuation byte (one leading 1) and more than six
	 * leading 1s give -1.
	 */
	private static int utf8SequenceLength(byte utf8EncodedByte) {
		if (utf8EncodedByte == 0) {
			return -1;
		}
		int length = 0;
		final int byteSize = 7;
		for (int i = byteSize; i >= 0 && ((utf8EncodedByte >> i) & 1) == 1; --i) {
			length++;
		}
		if (length > 6 || length == 1) {
			return -1;
		}

		return length;
	}
	/**
	 * Keeps the low 7-length bits of the lead byte, then adds the low 6 bits of each following
	 * byte, last byte lowest. For E4 B8 AD the mask is 0x0F, the parts are 0x4, 0x38 and 0x2D, and
	 * the result is 0x4E2D.
	 */
	private static char decodeUtf8Char(final byte[] utf8EncodedBytes, final int startPos, final int length) {
		if (length == 0) {
			return (char) utf8EncodedBytes[startPos];
		}
		int unicodeValue = 0;
		byte firstByte = utf8EncodedBytes[startPos];
		int mask = (1 << (7 - length)) - 1;
		firstByte &= mask;

		int p = length - 1;
		int followedByte = 0;
		int bitCount = 0;
		for (int i = startPos + p; i > startPos; --i) {
			followedByte = utf8EncodedBytes[i];
			followedByte &= 0X3f;
			unicodeValue |= followedByte << bitCount;
			bitCount += 6;
		}
		unicodeValue |= (firstByte << bitCount);

		return (char) unicodeValue;
	}
}
