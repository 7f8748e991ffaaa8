package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A slim panel beside the queue table which shows
 * one line for each item of the transfer threads.
 *
 */
public class ThreadLinePanel extends JPanel implements MouseListener, MouseMotionListener {
	private static Log log = LogFactory.getLog(ThreadLinePanel.class);
	
	public static final int THREAD_LINE_HEIGHT = 4;
	public static final int THREAD_RECT_HEIGHT = 2;
	
	private Vector items = null;
	private Vector visibleItems = null;
	private Vector lineItems = null;
	private int currentLine = 0;
	private Color highlightColor = new Color(192, 184, 131);
	
	/**
	 * Constructs a thread line panel
	 */
	public ThreadLinePanel() {
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Returns 0 when the queue view, its scroll pane or its vertical bar is absent. The same width
	 * serves as the top margin of the line area, so paintComponent and findItemAt must both use it
	 * to stay aligned.
	 */
	private static int getVerticalScrollBarWidth() {
		if (AppContext.getInstance().queueView != null) {
			JScrollPane scrollPane = AppContext.getInstance().queueView.getScrollPane();
			if (scrollPane != null) {
				JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
				if (scrollBar != null) {
					return scrollBar.getWidth();
				}
			}
		}
		
		return 0;
	}
	
	// a vector of ThreadLineItem
	public final void setItems(Vector items) {
		this.items = items;
		repaint();
	}

	/**
	 * visibleItems is rebuilt on every paint, and item.line is set here. Hit testing in findItemAt
	 * therefore reflects the last completed paint.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		int threadIndex = -1;
		visibleItems = new Vector();
		int vScrollWidth = getVerticalScrollBarWidth();
		int hScrollHeight = 0;
		if (AppContext.getInstance().queueView != null) {
			JScrollPane scrollPane = AppContext.getInstance().queueView.getScrollPane();
			if (scrollPane != null) {
				JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
				if (scrollBar != null) {
					hScrollHeight = scrollBar.getHeight();
				}
			}
		}
		
		int rowCount = 0;
		if (AppContext.getInstance().queueView != null) {
			rowCount = AppContext.getInstance().queueView.table.getRowCount();
		}

		// With no rows only the cleared background remains, and visibleItems stays empty, so no
		// item can be hit.
		if (rowCount <= 0) {
			return;
		}

		// The usable height is the panel height minus a top and a bottom margin of one scroll bar
		// width each, minus the horizontal bar height, at 4 px per line. For example, (300 - 2*15
		// - 15) / 4 = 63 lines.
		int lines = (getHeight() - 2 * vScrollWidth - hScrollHeight) / THREAD_LINE_HEIGHT; 
		// Relative position of the queue view's vertical scroll bar
		double perc = 0;
		if (AppContext.getInstance().queueView != null) {
			JScrollPane scrollPane = AppContext.getInstance().queueView.getScrollPane();
			if (scrollPane != null) {
				JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
				if (scrollBar != null) {
					perc = (double) scrollBar.getValue() / scrollBar.getMaximum();
				}
			}
		}
		
		// For example, 63 lines with the scroll bar value 250 of maximum 1000 gives perc 0.25 and
		// currLine 15.
		int currLine = (int) ((double) lines * perc);
		
		// Without items only the view position marker is drawn.
		if (items == null) {
			g.setColor(highlightColor);
			g.drawRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);
			g.fillRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);
			return;
		}

		// Skip an item whose thread index repeats the one of the previous item
		for (int i = 0; i < items.size(); i++) {
			ThreadLineItem newItem = (ThreadLineItem) items.get(i);
			if (newItem.threadIndex == threadIndex) {
				log.error("Thread index in the item list duplicated");
				continue;
			}
			threadIndex = newItem.threadIndex;
			// Undrawn until this paint gives it a line, so findItemAt cannot hit it on an old one.
			newItem.line = -1;
			visibleItems.add(newItem);
		}
		
		Vector visibleItems = this.visibleItems;
		int lastLine = -1;
        boolean currDrawn = false;
        boolean nextDrawn = false;
        int line = -1;

    	// Nothing is drawn while the transfer engine is in state 2
    	if (AppContext.getInstance().queueView != null && AppContext.getInstance().queueView.transferEngine.state != 2) {
			for (int i = 0; i < visibleItems.size(); i++) {
				ThreadLineItem item = (ThreadLineItem) visibleItems.get(i);
				
				// The row index is mapped proportionally onto the lines. For example, target 500
				// of 1000 rows on 63 lines gives line 31.
				line = (int) ((double) (item.target * lines) / rowCount);
				
				// check if the item lies on the line of the current view position
				if (!nextDrawn && line == currLine) {
					currDrawn = true;
				}

				// Move successor targets down to a free line to avoid overlapping
				if (line == lastLine) {
					line = lastLine + 1;
				}

				// One line is reserved for each item still to draw, so the rest fit below. For
				// example, with 63 lines, 5 items left and line 60, the item moves to max(lastLine
				// + 1, 58).
				if (lines - line < visibleItems.size() - i) {
					line = Math.max(lastLine + 1, lines - (visibleItems.size() - i));
				}

				// Drawing stops at the first line outside [0, lines). Later items keep line -1.
				if (line >= lines || line < 0) { 
					System.out.println("Line out of rage: " + line);
					break;
				}

				// Index -1 is drawn in white. Other negative indices are logged and skipped
				// without taking a line or updating lastLine.
				if (item.threadIndex == -1) {
					g.setColor(Color.WHITE);
				} else {
					if (item.threadIndex < 0) {
						log.error("The thread index is not correct");
						continue;
					}
					g.setColor(Settings.getInstance().getThreadColor(item.threadIndex));
				}
				
				// The line is recorded so findItemAt can map a mouse position back to this item.
				item.line = line;
				lastLine = line;
						
				// Do the actual drawing
				g.drawRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * line, getWidth() - 3, THREAD_RECT_HEIGHT);
				
				// fill the item lying on the current view position
				if (currDrawn && !nextDrawn) {
					g.fillRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * line, getWidth() - 3, THREAD_RECT_HEIGHT);
					nextDrawn = true;
				}
				
				// check if the position is the next one after the current view position
				if (!nextDrawn && line > currLine) {
					nextDrawn = true;
					g.setColor(highlightColor);
					// The marker goes on the view position line, not on the item's line, and at
					// most once per paint.
					g.drawRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);
					g.fillRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);
				}				
			}
    	}

		// When no item lay at or after the view position, including when the loop was skipped in
		// state 2, the marker is drawn here.
		if (!nextDrawn && line < rowCount) {
			g.setColor(highlightColor);
			g.drawRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);	
			g.fillRect(1, vScrollWidth + 1 + THREAD_LINE_HEIGHT * currLine, getWidth() - 3, THREAD_RECT_HEIGHT);
		}
	}
	
	private ThreadLineItem findItemAt(Point point) {
		// This inverts the paint offset: y minus the top margin, divided by 4 and rounded down. For
		// example, y 79 with margin 15 gives line 16. The result is null when no item was drawn on
		// that line, or above the first line.
		int lineIndex = (int) Math.floor((point.getY() - getVerticalScrollBarWidth()) / THREAD_LINE_HEIGHT);
		Vector items;
		if (lineIndex >= 0 && (items = visibleItems) != null) {
			for (int i = 0; i < items.size(); i++) {
				ThreadLineItem item = (ThreadLineItem) items.get(i);
				if (item.line == lineIndex) {
					return item;
				}
			}
		}
		
		return null;
	}
	
    public void mouseReleased(MouseEvent e) {
    }
	
	public void mousePressed(MouseEvent e) {
	}
	
    public void mouseClicked(MouseEvent e) { 
    	Point p = e.getPoint();
    	
    	ThreadLineItem item = findItemAt(p);
		if (item == null) {
			return;
		}

		setToolTipText(item.tooltipText);

		ComboHistory.selectRow(AppContext.getInstance().queueView.table, item.target);
		repaint();
    }
    
    public void mouseMoved(MouseEvent e) {
    	Point p = e.getPoint();

		ThreadLineItem item = findItemAt(p);
		if (item == null) {
			setCursor(AppContext.normalCursor);
			setToolTipText("");
			return;
		}
		
		setCursor(AppContext.handCursor);
		setToolTipText(item.tooltipText);
    }
    
    public void mouseEntered(MouseEvent e){ 
		Point p = e.getPoint();
		ThreadLineItem item = findItemAt(p);
		if (item == null) {
			setToolTipText("");
			return;
		}
		
		setCursor(AppContext.handCursor);
		setToolTipText(item.tooltipText);
    }
    
    public void mouseExited(MouseEvent e){ 
    	setCursor(AppContext.normalCursor);
    	setToolTipText("");
    }  
    
    public void mouseDragged(MouseEvent e) {
		// Does nothing
    }
}
