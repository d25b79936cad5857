package se.quamedex.util;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/** A bunch of gui helper functions that applies spring layout magic
 * in different ways.
 * 
 * 
 */
public abstract class SpringLayoutHelper {
	/**
	 * All borders and gaps are 6 pixels. The NEG variants are the same springs negated for right
	 * or bottom offsets.
	 */
	public static final Spring SPRINGZERO = Spring.constant(0);
	public static final int VERTBORDER = 6;
	public static final Spring VERTBORDERSPRING = Spring.constant(VERTBORDER);
	public static final Spring VERTBORDERSPRINGNEG = Spring.minus(VERTBORDERSPRING);
	public static final int VERTSPACE = 6;
	public static final Spring VERTSPACESPRING = Spring.constant(VERTSPACE);
	public static final Spring VERTSPACESPRINGNEG = Spring.minus(VERTSPACESPRING);
	public static final int HORZBORDER = 6;
	public static final Spring HORZBORDERSPRING = Spring.constant(HORZBORDER);
	public static final Spring HORZBORDERSPRINGNEG = Spring.minus(HORZBORDERSPRING);
	public static final int HORZSPACE = 6;
	public static final Spring HORZSPACESPRING = Spring.constant(HORZSPACE);
	public static final Spring HORZSPACESPRINGNEG = Spring.minus(HORZSPACESPRING);
	
	/** Centered ahorizontal layout of all components
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle alignHorizontally(SpringLayout layout, Component[] cmps) {
		return alignHorizontally(layout, cmps, cmps.length);
	}
	
	/** Centered ahorizontal layout of components
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle alignHorizontally(SpringLayout layout, Component[] cmps, int size) {
		// Centres the first size components vertically against the tallest of them, keeping the y
		// of cmps[0]. X positions are not changed.
		int currentX = 0;
        
        Spring y;        
        Spring maxHeight;        
        
        // At least two components are needed, because the first maxHeight step reads cmps[1]
        // directly.
        if (cmps.length < 2) {
			throw new IllegalArgumentException("cmps.length < 2");
		}
        
        if (size < 2) {
			throw new IllegalArgumentException("size < 2");
		}
        
        if (size > cmps.length) {
        	throw new IllegalArgumentException("size > cmps.length");
		}
        
        y = layout.getConstraints(cmps[0]).getY();
        maxHeight = Spring.max(layout.getConstraints(cmps[0]).getHeight(), layout.getConstraints(cmps[1]).getHeight());
        for(int n = 2; n < size; n++) {
        	maxHeight = Spring.max(maxHeight, layout.getConstraints(cmps[n]).getHeight());
        }
        
        // currentX starts at the x of cmps[0] and shrinks to the smallest x. maxX starts at 0, so
        // the width is measured from 0 when every east edge is negative.
        currentX = layout.getConstraints(cmps[0]).getX().getValue();
        int maxX = 0;
        for(int n = 0; n < size; n++) {
        	SpringLayout.Constraints cc = layout.getConstraints(cmps[n]);
        	int tempX = cc.getX().getValue();
        	if(tempX < currentX) {
        		currentX = tempX;
        	} 
        	tempX = cc.getConstraint("East").getValue();
        	if(tempX > maxX) {
        		maxX = tempX;
        	}
        	
        	//Center vertically within the tallest component
        	Spring centeredY = Spring.sum(y, Spring.constant(
        			Spring.sum(maxHeight, 
        					Spring.minus(cc.getHeight())).getValue() / 2));
        	centeredY.getValue();
        	cc.setY(centeredY);
        	
        }
        
        // The height is the tallest member, read at call time.
        return new Rectangle(currentX, y.getValue(), maxX - currentX, maxHeight.getValue());
	}
	
	/** L to R layout of all components .
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle layoutHorizontally(SpringLayout layout, Component[] cmps) {
		return layoutHorizontally(layout, cmps, cmps.length);
	}
	
	/** L to R layout of components.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle layoutHorizontally(SpringLayout layout, Component[] cmps, int size) {	
		return layoutHorizontally(layout, cmps, size, false);
	}
	
	/** L to R layout of all components.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param center A bool to select if the entire row should be aligned  in the center as well.
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle layoutHorizontally(SpringLayout layout, Component[] cmps, boolean center) {
		return layoutHorizontally(layout, cmps, cmps.length, center);
	}
	
	/** L to R layout of components.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @param center A bool to select if the entire row should be aligned  in the center as well.
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle layoutHorizontally(SpringLayout layout, Component[] cmps, int size, boolean center) {
		return layoutHorizontally(layout, cmps, size, center, false);
	}
	
	/** L to R layout of components.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @param center A bool to select if the entire row should be aligned  in the center as well.
	 * @param rtl Right to left
	 * @return Bounding rectangle for the new layout
	 */
	public static Rectangle layoutHorizontally(SpringLayout layout, Component[] cmps, int size, boolean center, boolean rtl) {
        // With center set, the size checks happen inside alignHorizontally, and the vertical
        // centring is done before x is chained.
        if (center) {
			alignHorizontally(layout, cmps, size);
		} else {
		
			if (cmps.length < 2) {
				throw new IllegalArgumentException("cmps.length < 2");
			}
			
			if (size < 2) {
				throw new IllegalArgumentException("size < 2");
			}
			
			if (size > cmps.length) {
				throw new IllegalArgumentException("size > cmps.length");
			}
		}
		
		int maxX = 0;
        int maxY = 0;
        int minX = 0;
        int minY = 0;
		
		SpringLayout.Constraints previousConstraints = layout.getConstraints(cmps[0]);
		minX = previousConstraints.getX().getValue();
		minY = previousConstraints.getY().getValue();
		maxX = previousConstraints.getConstraint("East").getValue();
		maxY = previousConstraints.getConstraint("South").getValue();
        for (int n = 1; n < size; n++) {     
        	SpringLayout.Constraints currentConstraints = layout.getConstraints(cmps[n]);
        	
        	if(!rtl) {
        	
        		// Left to right: each component starts 6 pixels after the previous east edge.
        		currentConstraints.setX(Spring.sum(HORZSPACESPRING, previousConstraints.getConstraint("East")));

        	} else {
        	
        		// Right to left: each component ends 6 pixels before the previous x, so x is
        		// previous x minus 6 minus its own width.
        		currentConstraints.setX(
	        		Spring.sum(Spring.sum(SpringLayoutHelper.HORZSPACESPRINGNEG, previousConstraints.getX()), 
	        				Spring.minus(currentConstraints.getWidth())));
        	
        	}
        	
        	//Adjust for min comps
        	final int currentMinX = currentConstraints.getX().getValue();
        	final int currentMinY = currentConstraints.getY().getValue();
        	
        	if(currentMinX < minX) {
        		minX = currentMinX;
        	}
        	if(currentMinY < minY) {
        		minY = currentMinY;
        	}

        	//Adjust for max comps
        	final int currentMaxX = currentConstraints.getConstraint("East").getValue();
        	final int currentMaxY = currentConstraints.getConstraint("South").getValue();
        	
        	if(currentMaxX > maxX) {
        		maxX = currentMaxX;
        	}
        	
        	if(currentMaxY > maxY) {
        		maxY = currentMaxY;
        	}
        	
        	previousConstraints = currentConstraints;
        }
        
        // The bounds are values read during layout, so they go stale if the springs later resolve
        // differently.
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}
	
	/** Align the width of a number of components in a spring layout to the width of the widest member.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @return The new maxwidth
	 */
	public static int makeSameWidth(SpringLayout layout, Component[] cmps, int size) {
		// The widest member sets the width. When size is below 2, the overload below throws after
		// this loop.
		int maxWidth = 0;
		
		for (int n = 0; n < size; n++) {
			int cmpWidth = layout.getConstraints(cmps[n]).getWidth().getValue();
			if(cmpWidth > maxWidth) {
				maxWidth = cmpWidth;
			}
		}

		return makeSameWidth(layout, cmps, size, maxWidth);
	}
	
	/** Align the width of a number of components in a spring layout to the specified width.
	 * 
	 * @param layout The spring layout to use
	 * @param cmps The set of components to align
	 * @param size Number of components in the set
	 * @param maxWidth The width tto apply
	 * @return The new maxwidth
	 */
	public static int makeSameWidth(SpringLayout layout, Component[] cmps, int size, int maxWidth) {
		if (cmps.length < 2) {
			throw new IllegalArgumentException("cmps.length < 2");
		}
		
		if (size < 2) {
			throw new IllegalArgumentException("size < 2");
		}
		
		if (size > cmps.length) {
			throw new IllegalArgumentException("size > cmps.length");
		}

		// The width is a constant spring, so the components no longer follow their preferred
		// widths.
		Spring width = Spring.constant(maxWidth);
		
		for(int n = 0; n < size; n++) {
			layout.getConstraints(cmps[n]).setWidth(width);
		}
		
		return maxWidth;
	}
	
	/** Get the correct spring for multiplying a spring a number of times.
	 * 
	 * @param spring The spring to multiply
	 * @param multiplicand Number of times to multiply (can be 0)
	 * @return Spring instance for the multiplied spring
	 */
	public static Spring mulSpring(Spring spring, int multiplicand) {
		// Builds repeated sums, e.g. 3 gives spring+spring+spring and -2 gives
		// minus(spring+spring). Zero returns the shared constant 0.
		if(multiplicand != 0) {
			boolean neg = multiplicand < 0 ? true : false;
			Spring mul = spring;
			
			if(neg) {
				// Integer.MIN_VALUE stays negative under Math.abs, so the loop does not run and
				// the result is minus(spring).
				multiplicand = Math.abs(multiplicand);
			}
			for(int i = 2; i <= multiplicand; i++) {
				mul = Spring.sum(mul, spring);
		        
		    } 
			
			return neg ? Spring.minus(mul) : mul;
		} else {
			return SPRINGZERO;
		}
	}
	
	
	
	
}
