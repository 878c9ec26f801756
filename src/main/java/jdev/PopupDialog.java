package jdev;

import javax.microedition.lcdui.Graphics;

public final class PopupDialog
{
	// Fields ///////////////////////////////////////////////////////////////
	private GameWorld host;
	private Util view;
	
	private short top;
	private short width;
	private short boxHeight;
	private short contentHeight;
	
	private String[] lines;
	public static String[] wrappedLines;
	private String[] options;
	private byte selectedIndex;
	private short[] icon;
	public String title;
	
	private static byte mode;
	/* Mode constants:
	0: normal dialog
	1: normal dialog with title
	2: normal dialog with title and icon
	3: normal sized var dialog
	4: smalltalk dialog
	5: credits dialog
	*/
	
	private byte flags;
	private byte progress;
	private int currentLine;
	private short activeLine;
	private short charCount;
	
	private static int scrollOffset = 0;
	
	private static PopupDialog instance = null;
	//========================================================================
	
	private PopupDialog(GameWorld host)
	{
		icon = null;
		title = "";
		currentLine = 0;
		charCount = 0;
		lines = null;
		this.host = host;
		view = host.screen;
	}
	
	/* Shows a dialog that closes when a key is hit, with an icon beside it
	*/
	final void showWithIcon(String text, short[] icon, int mode)
	{
		open(text, 8, 0, null, icon, mode);	
	}
	
	final boolean showAndWait(String text, int mode)
	{
		if (open(text, 11, 0, null, null, mode) == 1)
			return true;
		return false;
	}
	
	/* Draws the text lines of the popup 
	*/
	private void drawLines(Graphics gl, int x, int y, short[] sprite, int maxlines, int defaultColor)
	{
		int w = 0;
		int l = y;
		byte t = 0;
		
		switch (mode)
		{
			case 2: if (sprite == null || title.equals("")) break;
			view.drawSprite(gl, 
				sprite, 
				view.screenWidth / 2 - view.font.stringWidth(title) / 2 - 10, 
				y + 3, 
				9, 
				-1, 
				null);
			
			gl.setColor(0xffd875);
			gl.drawString(title, 
				view.screenWidth / 2 - view.font.stringWidth(title) / 2, 
				y, 
				0);
			y += view.lineHeight;
			break;
			
			case 1: if (title.equals("")) break;
			gl.setColor(0xffd875);
			gl.drawString(title + ":", 8, y, 0);
			y += view.lineHeight;
			break;
		}
		
		gl.setClip(x, l, view.screenWidth, contentHeight);
		int maxly = lines.length;
		if (maxly > maxlines)
			maxly = maxlines;
		
		int top = currentLine - maxly + 1;
		if (top < 0)
			top = 0;
		
		// Lines are drawn from a window ending at currentLine, so at most maxlines of the lines
		// shown so far are visible.
		for (int q = 0, i = 0, ly; q < maxly; q++)
		{
			w = 0;
			ly = (q + top) % lines.length;
			
			if (lines[ly] == null)
				break;
				
			// Draw each character
			for (i = 0; i < lines[ly].length(); i++)
			{
				// A '&' followed by a digit selects the text color
				if (lines[ly].charAt(i) == '&')
				{
					t = (byte)Integer.parseInt(
						lines[ly].substring(i + 1, i + 2));
				}
				else if (lines[ly].charAt(i) == '*')
					t = 0;
				else if (i > 0 && lines[ly].charAt(i - 1) == '&')
					continue;
				else if (i == 0 && q != 0 && ly != lines.length - 1 && t != 0)
					lines[ly] = "&" + t + lines[ly];
				else
				{
					// Change the draw color for this character
					// Then draw that character
					switch (t)
					{
						case 1: gl.setColor(0xffc500); break;
						case 2: gl.setColor(0x70f3ff); break;
						default: gl.setColor(defaultColor); 
					}

					// Mode 2 centers each line in the dialog width, using the width of the whole
					// line including its color codes.
					if (mode == 2)
						gl.drawString(String.valueOf(lines[ly].charAt(i)), 
							x + 1 + w + width / 2 - view.textWidth(lines[ly]) / 2, 
							y, 
							0);
					else
						gl.drawString(String.valueOf(lines[ly].charAt(i)), 
							x + 1 + w,
							y, 
							0);
					
					w += view.font.stringWidth("" + lines[ly].charAt(i));
				}
			}
			
			y += view.lineHeight;
		}
		
		gl.setClip(0, 0, view.screenWidth, view.screenHeight);
	}
	
	/* Paints the dialog
	*/
	final void paint(Graphics gl)
	{
		// temp1 is the left edge of the box, temp2 the bottom edge used to clip the options, and
		// temp3 the x of the "more" marker. Each mode may move these.
		int temp1 = (view.screenWidth - width) / 2;
		int temp2 = top + contentHeight;
		int temp3 = view.screenWidth - 2;
		
		switch (mode)
		{
			case 0:
				view.drawFrame(gl,
					temp1, 
					top, 
					width, 
					boxHeight, 
					0x130d0d, 
					17,
					16,
					1,
					6,
					2);
				
				drawOptions(gl, 
					temp1 + 4, 
					top + 2, 
					width,
					contentHeight,
					wrappedLines, 
					view.scrollPos,
					icon);
				break;
				
			case 1: 
			case 2:
				// Modes 1 and 2 grow the frame from its center out to full size as progress goes
				// from 0 to 100. At progress 50 the frame is half the full width and height.
				temp1 = (view.screenWidth - 10) / 2;
				view.drawFrame(gl,
					5 + (temp1 - temp1 * progress / 100),
					top + (boxHeight / 2 - boxHeight / 2 * progress / 100),
					(view.screenWidth - 10) * progress / 100,
					(boxHeight + 5) * progress / 100,
					0x130d0d, 
					17,
					17,
					1,
					6,
					2);
					
				temp1 = (view.screenWidth - width) / 2;
				
				if (progress >= 100 && lines != null)
				{
					if (mode == 2)
					{
						int temp = wrappedLines.length;
						if (temp > 2) temp = 2;
						drawLines(gl, temp1, top + 2, icon, temp, 0xfffeab);
					}
					else
						drawLines(gl, temp1 + 4, top + 2, icon, 2, 0xfffeab);
				}
				
				temp3 -= 5;
				temp2 += 2;
				break;
			
			// Save menu caption display
			case 3: 
				view.saveManager.drawBorderLines(gl, 
					view.screenWidth / 2 - view.font.stringWidth(wrappedLines[0]) / 2 - 8,
					view.screenHeight - view.screenHeight / 4,
					view.screenWidth / 2 + view.font.stringWidth(wrappedLines[0]) / 2 + 8);
					
					if (view.saveManager.offset == 0)
					{
					gl.setColor(0xd4d4d4);
			gl.drawString(wrappedLines[0], 
				view.screenWidth / 2 - view.font.stringWidth(wrappedLines[0]) / 2, 
				view.screenHeight - view.screenHeight / 4, 
				0);
					}
				break;
				
			// Smalltalk dialog
			case 4:
				gl.setColor(0xffffff);
				gl.fillRect(0,0,view.screenWidth,view.screenHeight);
				
				for (int q = 0, i = 0; q < activeLine + 1; q++)
				{
					i = 0;
					
					// The line being shown fades in
					if (activeLine == q)
					{
						Util.drawFade(gl, 0, scrollOffset);
					}
					else
						gl.setColor(0);
						
					// Smalltalk text is drawn one character at a time in columns, stepping down a
					// column by character width plus 2 for ASCII and by the font height for any
					// other character.
					for (int w = 0; w < wrappedLines[q].length(); w++)
					{
						gl.drawString("" + wrappedLines[q].charAt(w), 
							view.screenWidth / 2 + top - q * view.lineHeight - view.lineHeight / 2, 
							i + view.lineHeight / 2, 
							0);
						if (wrappedLines[q].charAt(w) > 0 && wrappedLines[q].charAt(w) < 126)
							i += view.font.charWidth(
								wrappedLines[q].charAt(w)) + 2;
						else
							i += view.font.getHeight();
					}	
				}
				break;
				
			// Credits dialog
			case 5:
				
				if (scrollOffset < 0)
					Util.drawFade(gl, 0xffffff, scrollOffset);
				else
					Util.drawFade(gl, 0, scrollOffset);
					
				for (int q = 0; q < wrappedLines.length; q++)
				{
					gl.drawString(wrappedLines[q],
						view.screenWidth / 2 - view.font.stringWidth(wrappedLines[q]) / 2,
						view.screenHeight - (view.screenHeight - 90) / 4 - wrappedLines.length * 10 + q * 20,
						0);
				}
				
				// Credits set the bottom edge negative, so no options are drawn.
				temp2 = -20;
		}
		
		gl.setClip(temp1, top, width, contentHeight);
		
		// Draw the menu options
		if (options != null)
		{
			int y = top + (wrappedLines.length * view.lineHeight + 2);
			int cx = temp1 + width / 2;
			int i, w;
			
			for (i = 0; i < options.length && y < temp2; i++)
			{
				w = view.font.stringWidth(options[i]) / 2;
				
				Util.drawText(
					options[i], 
					cx - w,
					y, 
					gl, 
					i == selectedIndex ? 0x9200b1 : 0x700088, 
					0xcfcfcf);
					
				if (i == selectedIndex)
				{
					view.drawSpriteFromSet(gl, 
						view.sprites,
						cx - w - 2,
						y + view.lineHeight / 2,
						2,
						0,
						null);
					view.drawSpriteFromSet(gl, 
						view.sprites,
						cx + w + 2,
						y + view.lineHeight / 2, 
						2, 
						1,
						null);
				}
				
				y += view.lineHeight;
			}
		}
		
		gl.setClip(0, 0, view.screenWidth, view.screenHeight);
		
		// The blinking "more" marker shows only on dialogs with no key bits, and is hidden one
		// frame group in three.
		if ((flags & 7) == 0 && view.frame / 3 % 3 != 0
			&& mode < 4)
		{
			view.drawSpriteFromSet(gl, 
				view.sprites,
				temp3,
				temp2 - 1, 1, 0, null);
		}
		
		// Canceling option
		if ((flags & 2) == 2)
		{
			view.drawSpriteFromSet(gl,
				view.sprites,
				view.screenWidth - 20,
				view.screenHeight - 22,
				1,
				4,
				null);
			view.drawSpriteFromSet(gl, 
				view.sprites,
				view.screenWidth - 8,
				view.screenHeight - 8,
				1,
				2,
				null);
		}
		
		// Confirming option
		if ((flags & 1) == 1)
		{
			view.drawSpriteFromSet(gl,
				view.sprites,
				4,
				view.screenHeight - 22,
				1,
				4,
				null);
			view.drawSpriteFromSet(gl, 
				view.sprites,
				16,
				view.screenHeight - 8,
				1,
				1,
				null);
		}
	}
	
	final void drawOptions(Graphics gl, int x, int y, int width, int height, String[] options, int topIndex, short[] icon)
	{
		int tx = 0;
		
		if (icon != null)
		{
			short[] bounds = {0, 0, 0, 0};
			// The icon's bounds shift the text right by the icon's width.
			view.measureSprite(0,0,icon[0],bounds,-1);
			view.drawSprite(gl, 
				icon, 
				x - bounds[0], 
				y - bounds[1], 
				view.frame, 
				-1, 
				null);
			tx += (bounds[2] - bounds[0]);
		}
		
		gl.setClip(x, y, width, height);
		y++;
		
		int k = height / view.lineHeight;
		
		for (int i = 0, l = 0; i < k; i++)
		{
			l = i + topIndex;
			if (l >= options.length)
				break;
			
			// A line starting with '#' is drawn as a heading in yellow without the '#', with a
			// pixel of space above and below it.
			if (options[l].length() > 0 &&
				options[l].charAt(0) == '#')
			{
				y++;
				Util.drawText(
					options[l].substring(1),  
					x + tx + 1, 
					y, 
					gl, 
					0xfffe00,
					0);
				y++;
			}
			else
			{
				Util.drawText(
					options[l], 
					x + tx + 1, 
					y, 
					gl, 
					0xfffeab,
					0);
			}
			
			y += view.lineHeight;
		}
		
		gl.setClip(0, 0, view.screenWidth, view.screenHeight);
		
		if (view.scrollPos > 0)
			view.drawSpriteFromSet(gl, 
				view.sprites, 
				view.screenWidth / 2 - 1, 
				view.screenHeight - 8, 1, 6, null);
		
		if (view.scrollPos + 1 < view.maxScroll)
			view.drawSpriteFromSet(gl, 
				view.sprites,
				view.screenWidth / 2 + 8, 
				view.screenHeight - 8, 1, 5, null);
	}
	
	public final void reset()
	{
		// While the view is busy the dialog state is left as it is.
		if (view.isBusy())
			return;
			
		icon = null;
		options = null;
		wrappedLines = null;
		lines = null;
	}
	
	public static PopupDialog getInstance(GameWorld game)
	{
		if (instance == null)
			instance = new PopupDialog(game);
		
		return instance;
	}
	
	/* Fills in the dialog lines, waiting for a key after every two lines
	*/
	private void setup(String[] lines, int height, int width, int top, int scheme)
	{
		currentLine = 0;
		activeLine = 0;
		charCount = 0;
		this.lines = null;
		view.clearKeys();
		
		this.contentHeight = (short)height;
		this.width = (short)width;
		this.top = (short)top;
		
		this.lines = new String[lines.length];
		// Slot 0 starts empty, so the first paint has a line to draw before setup copies any text.
		this.lines[0] = "";
		
		for (int q = 0; q < lines.length; q++)
		{
			activeLine = 1;
			
			// Before every even line after the first, this waits for a key, so text appears two
			// lines at a time. The loop keeps the frame ticking and repainting while it waits.
			if (q % 2 == 0 && q > 0)
			{
				while (view.pollKey() == 0)
				{
					view.frame++;
					host.ticks[0]++;
					host.redrawFlags |= 1;
					view.flush();
					view.pause(50);
				}
				
				view.clearKeys();
			}
			
			currentLine = q;
			
			// Lines are copied only for schemes 1 and 2; with any other scheme this.lines keeps
			// nulls after index 0, and drawLines stops at the first null.
			switch (scheme)
			{
				case 1:
				case 2:
					this.lines[q] = lines[q];
					view.frame++;
					charCount += this.lines[q].length() + 1;
					break;
			}
		}
		
		view.clearKeys();
	}
	
	/**
	 * Displays a generic popup dialog to the screen.
	 * 
	 * @param text the popup text.
	 * @param keys accept keys (bitmask)
	 * 			1 - confirm keys close the dialog with result 1
	 				2 - cancel keys close the dialog with result 2
	 				4 - confirm or cancel keys close the dialog with result 4
	 				8 - redraw when the dialog is closed
	 * @param reserved not used
	 * @param options not used
	 * @param icon the icon beside the text, only modes that support this
	 * @param mode	0 - A normal popup dialog that disappears after a key is hit
	 *			   	1 - A normal dialog with header text
	 				2 - A normal dialog with header text and an icon
	 				3 - A normal dialog that rises from under the save menu
	 				4 - A wrapped answer-type dialog
	 				5 - A credit-style dialog window
	 * @return the result code, with the selected option index from bit 8 up
	 */
	private int open(String text, int keys, int reserved, String[] options, short[] icon, int mode)
	{
		PopupDialog dialog = this;
				
		dialog.mode = (byte)mode;
		dialog.width = (short)(view.screenWidth - 16);
		dialog.icon = icon;
		dialog.flags = (byte)keys;
		
		switch (mode)
		{
			// A normal popup dialog that disappears after a key is hit
			case 0:
			case 5:
				width = (short)(view.screenWidth - 36);
				wrappedLines = view.wrapText(
					text, 
					width, 
					true, 
					0, 
					true);
				boxHeight = (short)((wrappedLines.length * view.lineHeight) + 3);
				
				contentHeight = (short)Math.max(
					wrappedLines.length * view.lineHeight, 
					boxHeight);
				break;

			// The popup dialog is a form with text wrapping
			case 1:
				boxHeight = (short)(3 * view.lineHeight);
				width = (short)(view.screenWidth - 32);
				wrappedLines = view.wrapText(
					text, 
					width, 
					true, 
					0, 
					true);
					
				contentHeight = (short)Math.max(
					wrappedLines.length * view.lineHeight, 
					boxHeight);
				break;

			// Normal wrapped dialog
			case 2:
				boxHeight = (short)(3 * view.lineHeight);
				width = (short)(view.screenWidth - 32);
				wrappedLines = view.wrapText(
					text, 
					width, 
					true, 
					0, 
					true);
				contentHeight = (short)(wrappedLines.length * view.lineHeight + view.lineHeight);
				if (contentHeight > boxHeight) contentHeight = boxHeight;
				boxHeight = contentHeight;
				this.icon = (short[])view.sprites.elementAt(1);
				
				if (title.equals(""))
					title = host.labels[97];
				break;
				
			// Save menu caption that has no popup
			case 3:
				width = (short)(view.screenWidth - 16);
				wrappedLines = view.wrapText(
					text, 
					width, 
					true, 
					0, 
					true);
					
				contentHeight = (short)(wrappedLines.length * view.lineHeight);
				break;
				
			// Smalltalk dialog
			case 4:
				width = (short)(view.screenHeight - view.lineHeight);
				wrappedLines = view.wrapText(
					text, 
					width, 
					true, 
					0, 
					false);
					
				contentHeight = (short)(wrappedLines.length * view.lineHeight);
				break;
		}
		
		// Dialogs that wait for a key get half a line of extra room.
		if ((flags & 7) != 0)
			contentHeight += view.lineHeight / 2;
		
		// When the content is taller than the screen minus 24 pixels it is clamped, and the
		// overflow in whole lines becomes the scroll range. With a screen of 160, lineHeight 12
		// and content 180, maxScroll is (180 - 160 + 24) / 12 = 3.
		if (contentHeight > view.screenHeight - 24)
		{
			view.maxScroll = (contentHeight - view.screenHeight + 24) / view.lineHeight;
			contentHeight = (short)(view.screenHeight - 24);
			
			// Two extra scroll steps: whole lines round the overflow down and the last position
			// must show the last line (in key-closing dialogs, the added half line and the key
			// hints).
			view.maxScroll += 2;
		}
		else
			view.maxScroll = 0;
		
		int result = 0;
		view.scrollPos = 0;
		selectedIndex = 0;
		dialog.top = (short)(view.screenHeight - contentHeight - 4);
		
		switch (dialog.mode)
		{
			case 1:
				dialog.top = (short)(view.screenHeight - dialog.boxHeight - 35);
				// Grow the dialog box before filling in the text
				for (dialog.progress = 20; dialog.progress < 100;)
				{
					dialog.progress += 20;
					view.flush();
					view.pause(10);
				}
				
				setup(
					dialog.wrappedLines, 
					dialog.boxHeight, 
					dialog.width, 
					dialog.top, 
					mode);
				break;

			case 2:
				dialog.top = (short)(view.screenHeight / 2 - contentHeight/2);
				// Grow the dialog box before filling in the text
				for (dialog.progress = 20; dialog.progress < 100;)
				{
					dialog.progress += 20;
					view.flush();
					view.pause(10);
				}
				
				setup(
					dialog.wrappedLines, 
					dialog.contentHeight, 
					dialog.width, 
					dialog.top, 
					mode);
				break;
				
			case 3:
				dialog.top = (short)(view.screenHeight - view.screenHeight / 4);
				// The save menu caption dialog
				while (view.saveManager.offset < view.lineHeight / 2)
				{
					view.saveManager.offset++;
					view.flush();
					view.pause(10);
				}
				
				while (view.saveManager.offset > 0)
				{
					view.saveManager.offset--;
					view.flush();
					view.pause(10);
				}
				view.saveManager.offset = 0;
				break;
				
			case 4:
				dialog.top = (short)(dialog.contentHeight / 2);
				// Fade in each line in turn
				for (int q = 0; q < wrappedLines.length; q++)
				{
					scrollOffset = 250;
					activeLine = (byte)q;
					
					// Each line fades in over 25 steps of 10, from 250 down to 0, at 20 ms each,
					// which is about half a second per line.
					while (scrollOffset > 0)
					{
						scrollOffset -= 10;
						view.flush();
						view.pause(20);
					}
				}
				
				scrollOffset = 0;
				view.pause(800);
				result = 1;
				break;
				
			case 5:
				scrollOffset = 0;
				host.openedAt = view.currentTime();
				
				// The credits run for three seconds. scrollOffset rises from 0 to 255 in the first
				// second, holds in the middle second, and falls to -255 in the last second. paint
				// uses the sign of scrollOffset to pick a white fade or a black fade.
				while (view.currentTime() - host.openedAt < 3000)
				{
					if (view.currentTime() - host.openedAt < 1000)
						scrollOffset = (int)(255 * (view.currentTime() - host.openedAt) / 1000);
					else if (view.currentTime() - host.openedAt > 2000)
						scrollOffset = -(int)(255 * (view.currentTime() - host.openedAt - 2000) / 1000);
					view.flush();
					view.pause(20);
				}
				
				scrollOffset = 0;
				result = 1;
				break;
		}
		
		// Wait for response
		view.clearKeys();
		
		// Modes 4 and 5 set result to 1 before this loop, so they close without waiting for a key;
		// other modes loop until a key sets a result.
		while (result == 0)
		{
			int buffer = 0;
			
			// Retrieve the user's keypress
			if ((buffer = view.pollKey()) != 0)
			{
				if (view.maxScroll > 0)
				{
					// Scrolling menu
					view.scrollPos = view.moveSelection(view.scrollPos, view.maxScroll, buffer, 2);
				}
				
				switch (buffer)
				{
					// Cancel keys
					case -8:
					case -7:
						
						// No key, but can break out
						if ((flags & 7) == 0)
							result = 4;
							
						// Canceling option
						if ((flags & 2) == 2)
						{
							result = 2;
							break;
						}
						
						// Either key closes
						if ((flags & 4) == 4)
							result = 4;
					break;

					// Confirm keys
					case -6:
					case -5:  
					case 42:
					case 53:
						
						// No key, but can break out
						if ((flags & 7) == 0)
							result = 4;
					
						// Confirming option
						if ((flags & 1) == 1)
							result = 1;
						
						// Either key closes
						if ((flags & 4) == 4)
							result = 4;
					break;
				}
			}
			
			dialog.host.redrawFlags |= 1;
			dialog.host.ticks[0]++;
			view.flush();
			view.pause(50);
			view.frame++;
		}
		
		view.clearKeys();
		dialog.icon = null;
		
		// The selected option index is packed from bit 8 up, so callers must mask the low byte to
		// read the result code.
		if (dialog.options != null)
			result |= (dialog.selectedIndex << 8);
		
		// wrappedLines is static and paint reads it in most modes, so it is cleared only after the
		// wait loop has stopped painting.
		wrappedLines = null;
		dialog.lines = null;
		dialog.title = "";
		dialog.options = null;
		scrollOffset = 0;
		
		// Bit 8 of keys forces a full redraw after closing; showWithIcon passes 8 and showAndWait
		// passes 11, which is 1, 2 and 8 together.
		if ((keys & 8) != 0)
		{
			dialog.host.redrawFlags = 127;
			view.flush();
		}
		
		return result;
	}
}
