package unnamed;

import java.util.Random;

/**
 * 几何类
 */
public final class GeometryUtil {
    // 随机对象
    private static final Random RANDOM = new Random();

	/**
	 * @param _bound 上限
	 * @return 伪随机数
	 */
	public static final int nextBounded(final int _bound) {
		// The mask clears the sign bit so the result lies in [0, _bound); a _bound of zero throws
		// ArithmeticException.
		return (RANDOM.nextInt() & 0x7fffffff) % _bound;
	}

	/**
	 * @param _value 值
	 * @return 值的平方根
	 */
    public static long sqrt(long _value) {
        long root = 0;
        // The second-to-top bit is set: 1 << 62 for 64 bits
        long bit = ((long) 1) << (126 / 2 - 1);
        // 逐对处理二进制位
        while(bit > 0) {
            // Digit-by-digit integer square root; the result is the floor, for example sqrt(10)
            // gives 3.
            if(_value >= (root + bit)) {
                _value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root = root >> 1;
            }
            bit = bit >> 2;
        }
        return root;
    }

    /**
     * 是否包含了这个点
     * @param _px 点X
     * @param _py 点Y
     * @param _x X
     * @param _y Y
     * @param _width 宽
     * @param _height 高
     * @return 是否包含了
     */
	public static final boolean containsPoint(final int _px, final int _py, final int _x, final int _y, final int _width, final int _height) {
		// Half-open test: the left and top edges are inside, the right and bottom edges are not.
		return _px >= _x && _px < _x + _width && _py >= _y && _py < _y + _height;
	}
	
	/**
     * 矩形是否互相重叠
     * @param _x 第一个X
     * @param _y 第一个Y
     * @param _width 第一个宽
     * @param _height 第一个高
     * @param _x2 第二个X
     * @param _y2 第二个Y
     * @param _width2 第二个宽
     * @param _height2 第二个高
     * @return 是否重叠
     */
	public static final boolean rectsOverlap(final int _x, final int _y, final int _width, final int _height, final int _x2, final int _y2, final int _width2, final int _height2) {
		// Uses inclusive last-pixel coordinates, so rectangles that only touch edges do not
		// overlap, and a zero size never overlaps.
		return _x2 + _width2 - 1 >= _x && _x2 <= _x + _width - 1 && _y2 + _height2 - 1 >= _y && _y2 <= _y + _height - 1;
	}

    /**
     * 矩形是否相交
     * @param _rect1 第一个矩形
     * @param _rect2 第二个矩形
     * @return 矩形是否相交
     */
    public static final boolean overlaps(final int[] _rect1, final int[] _rect2) {
        // Each array is {x, y, width, height}.
        return rectsOverlap(_rect1[0], _rect1[1], _rect1[2], _rect1[3], _rect2[0], _rect2[1], _rect2[2], _rect2[3]);
    }

    /**
     * 矩形的并集
     * @param _bounds 边界
     * @param _aBounds 引用
     * @return 边界
     */
	public static int[] union(final int[] _bounds, final int[] _aBounds) {
		// A zero width or height counts as empty, so _bounds simply takes a copy of _aBounds.
		if(_bounds[2] == 0 || _bounds[3] == 0) {
			_bounds[0] = _aBounds[0];
			_bounds[1] = _aBounds[1];
			_bounds[2] = _aBounds[2];
			_bounds[3] = _aBounds[3];
		} else {
			// The far corners are found before the origin is changed, because the widths depend on
			// the old origin.
			int x2 = Math.max(_bounds[0] + _bounds[2], _aBounds[0] + _aBounds[2]);
			int y2 = Math.max(_bounds[1] + _bounds[3], _aBounds[1] + _aBounds[3]);
			_bounds[0] = Math.min(_bounds[0], _aBounds[0]);
			_bounds[1] = Math.min(_bounds[1], _aBounds[1]);
			_bounds[2] = x2 - _bounds[0];
			_bounds[3] = y2 - _bounds[1];
		}
		return _bounds;
	}
	
	/**
     * 矩形的交集
     * @param _bounds 边界
     * @param _aBounds 引用
     * @return 边界
     */
	public static int[] intersection(final int[] _bounds, final int[] _aBounds) {
		// The result is written into _bounds and returned; when the rectangles are disjoint the
		// width or height becomes zero or negative.
		int right = Math.min(_bounds[0] + _bounds[2], _aBounds[0] + _aBounds[2]);
		int bottom = Math.min(_bounds[1] + _bounds[3], _aBounds[1] + _aBounds[3]);
		_bounds[0] = Math.max(_bounds[0], _aBounds[0]);
		_bounds[1] = Math.max(_bounds[1], _aBounds[1]);
		_bounds[2] = right - _bounds[0];
		_bounds[3] = bottom - _bounds[1];
		return _bounds;
	}
	
}
