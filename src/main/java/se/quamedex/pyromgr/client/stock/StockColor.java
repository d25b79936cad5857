/*
 * Colour flags for stock effects, each a distinct bit, so several colours combine into one int
 * mask with bitwise OR, as the color matchers in StockFilter expect.
 */
package se.quamedex.pyromgr.client.stock;

public final class StockColor {

	/**
	 * The trailing comments give each value in octal.
	 */
	public final static int BLUE		=  1;	// 001
	public final static int YELLOW		=  2;	// 002
	public final static int RED			=  4;	// 004
	public final static int ORANGE		=  8;	// 010
	public final static int GREEN		= 16;	// 020
	public final static int PURPLE		= 32;	// 040
	public final static int GOLD		= 64;	// 100
	public final static int SILVER		=128;	// 200
	public final static int LIME		=256;	// 400
	public final static int PINK		=512;	// 1000
	public final static int MAGENTA		=1024;	// 2000
	public final static int OTHER		=2048;	// 4000
	public final static int WHITE		=4096;	// 10000
	public final static int VIOLET		=8192;	// 20000
}
