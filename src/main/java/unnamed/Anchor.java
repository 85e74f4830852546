/*
 * Represents layout alignment as a bit mask in flags, using the bit values listed on the
 * constants, and turns that mask into positions. computeX and computeY place an item inside a
 * container by using the horizontal and vertical predicates. fromFlags maps a raw mask back to one
 * of the shared constants. The constructor is private and fromFlags returns the preallocated
 * objects, so masks it covers can be compared by reference. flags is public and mutable, so
 * changing it on a shared constant affects every user.
 */
package unnamed;

/**
 * 锚点类
 */
public final class Anchor {
    // 预定义的锚点常量 (标志位: 4 左, 8 右, 16 上, 32 下, 64 基线, 3 居中)
	public static final Anchor ALIGN_TOP_LEFT        = new Anchor(20);
	public static final Anchor ALIGN_TOP             = new Anchor(16);
	public static final Anchor ALIGN_TOP_RIGHT       = new Anchor(24);
	public static final Anchor ALIGN_TOP_CENTER      = new Anchor(17);
    public static final Anchor ALIGN_LEFT            = new Anchor(4);
	public static final Anchor ALIGN_LEFT_CENTER     = new Anchor(6);
	public static final Anchor ALIGN_CENTER          = new Anchor(3);
	public static final Anchor ALIGN_RIGHT           = new Anchor(8);
	public static final Anchor ALIGN_RIGHT_CENTER    = new Anchor(10);
	public static final Anchor ALIGN_BOTTOM_LEFT     = new Anchor(36);
	public static final Anchor ALIGN_BOTTOM          = new Anchor(32);
    public static final Anchor ALIGN_BOTTOM_RIGHT    = new Anchor(40);
	public static final Anchor ALIGN_BOTTOM_CENTER   = new Anchor(33);
	public static final Anchor ALIGN_BASELINE        = new Anchor(64);
	public static final Anchor ALIGN_BASELINE_TOP    = new Anchor(80);
	public static final Anchor ALIGN_BASELINE_LEFT   = new Anchor(68);
    public static final Anchor ALIGN_BASELINE_LEFT_CENTER = new Anchor(67);
    public static final Anchor ALIGN_BASELINE_RIGHT  = new Anchor(72);
	public static final Anchor ALIGN_BASELINE_BOTTOM = new Anchor(96);
	// 锚点标志
	public int flags;

	/**
	 * 锚点类
	 * @param _flags 标志
	 */
	private Anchor(final int _flags) {
		flags = _flags;
	}

	/** @return 锚点 */
	public static Anchor fromFlags(final int _flags) {
		// Starts as null, so any mask without a case, such as 0, 5 or the baseline combinations
		// 80, 68, 67, 72 and 96, returns null; callers must handle that.
		Anchor result = null;
		switch(_flags) {
			case 20:
				result = ALIGN_TOP_LEFT;
				break;
			case 16:
				result = ALIGN_TOP;
				break;
			case 24:
			    result = ALIGN_TOP_RIGHT;
				break;
            case 17:
                result = ALIGN_TOP_CENTER;
                break;
			case 4:
				result = ALIGN_LEFT;
			    break;
			case 6:
				result = ALIGN_LEFT_CENTER;
			    break;
			case 3:
				result = ALIGN_CENTER;
			    break;
			case 8:
                result = ALIGN_RIGHT;
			    break;
			case 10:
				result = ALIGN_RIGHT_CENTER;
				break;
			case 36:
                result = ALIGN_BOTTOM_LEFT;
				break;
			case 32:
                result = ALIGN_BOTTOM;
				break;
			case 40:
                result = ALIGN_BOTTOM_RIGHT;
				break;
			case 33:
                result = ALIGN_BOTTOM_CENTER;
				break;
			case 64:
                result = ALIGN_BASELINE;
				break;
            default:
                break;
		}
		return result;
	}

	/**
	 * @param _width 宽
	 * @param _size 大小
	 * @return 坐标
	 */
	public final int computeX(final int _width, final int _size) {
		// Horizontal centering takes precedence over right alignment, and every other mask,
		// including a pure left mask, yields 0. For ALIGN_TOP (16), a 100-wide area and a 20-wide
		// item, isHCenter holds because top is set without left or right, giving (100 - 20) / 2 =
		// 40; ALIGN_TOP_RIGHT (24) gives 80.
		return this.isHCenter() ? (_width - _size) / 2 : (this.isRight() ? _width - _size : 0);
	}

	/** @return 是上部 */
	public final boolean isTop() { return (flags & 16) == 16; }

	/**
	 * @param _height 高
	 * @param _size 大小
	 * @return 坐标
	 */
	public final int computeY(final int _height, final int _size) {
		// The vertical axis follows the same rule: ALIGN_LEFT (4) counts as vertically centered
		// because left is set without top or bottom, so a 20-high item in 100 gets 40, while
		// ALIGN_BOTTOM_LEFT (36) gets 80.
		return this.isVCenter() ? (_height - _size) / 2 : (this.isBottom() ? _height - _size : 0);
	}

	/** @return 是下部 */
	public final boolean isBottom() { return (flags & 32) == 32; }

	/** @return 是左部 */
	public final boolean isLeft() { return (flags & 4) == 4; }

	/** @return 是右部 */
	public final boolean isRight() { return (flags & 8) == 8; }

	/** @return 是水平中部 */
	public final boolean isHCenter() { return (flags & 3) == 3 || ((this.isTop() || this.isBottom()) && !this.isLeft() && !this.isRight()); }

	/** @return 是垂直中部 */
	public final boolean isVCenter() { return (flags & 3) == 3 || ((this.isLeft() || this.isRight()) && !this.isTop() && !this.isBottom()); }

	/** @return 是基线 */
	public final boolean isBaseline() { return (flags & 64) == 64; }

	/**
	 * @see Object#toString()
	 */
	@Override
	public final String toString() { return super.toString() + " " + flags; }
}
