/*
 * Implements signed 32-bit fixed-point arithmetic with 12 fraction bits, so ONE is 4096 and a
 * stored v means v / 4096. The static block sets SHIFT, the constants, the shifted tables and the
 * decimal scale that the other methods read. DEG_TO_RAD and RAD_TO_DEG are computed inside that
 * block with divide and toFixed, so those assignments must follow the line that sets SHIFT. Values
 * enter through toFixed or parseFixed, are combined with multiply and divide, and leave through
 * toInt, ceil or toDecimalString.
 */
package unnamed;

/**
 * 定点数运算
 */
public abstract class FixedPoint {
    // 移位
    private static int SHIFT = 0;
    // 分数掩码
    private static int FRAC_MASK = 0;
    // 系数表及其移位结果
    private static final int[] SEEDS_A = {16342350, 356589659};
    private static int[] SEEDS_A_SHIFTED = new int[SEEDS_A.length];
    private static final int[] SEEDS_B = {-20110432, 79737141, 227756102, 1686557206};
    private static int[] SEEDS_B_SHIFTED = new int[SEEDS_B.length];
    private static final int[] SEEDS_C = {1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private static int[] SEEDS_C_SHIFTED = new int[SEEDS_C.length];
    private static final int[] SEEDS_D = {357913941, -5965232, 142029, -3550, 88};
    private static int[] SEEDS_D_SHIFTED = new int[SEEDS_D.length];

    // 常量
	public static int ONE = 0;
	public static int HALF = 0;
	public static int TWO = 0; 
	public static int TWO_PI = 0;
	public static int PI = 0;
	public static int FOUR_PI = 0;
    public static int E = 0;
    private static int COEFF_A = 0;
    private static int COEFF_B = 0;
    private static int DEG_TO_RAD = 0;
    private static int RAD_TO_DEG = 0;
	private static int DECIMAL_SCALE = 0;
	private static int DECIMAL_DIGITS = 0;
    private static int MARKER = 0;

    static {
        // 设置移位为12位
        SHIFT = 12;
        // 1.0
        ONE = 4096;
        // 0.5
        HALF = 2048;
        // 2.0
        TWO = ONE << 1;
        // 12867 / 4096 ≈ 3.1414
        TWO_PI = 12867;
        // 约 1.5706
        PI = TWO_PI >> 1;
        // 约 6.2827
        FOUR_PI = TWO_PI << 1;
        // 11134 / 4096 ≈ 2.7183
        E = 11134;
        // 系数表右移
        for(int index = 0; index < SEEDS_A.length; index++) {
            SEEDS_A_SHIFTED[index] = SEEDS_A[index] >> 19;
        }
        for(int index = 0; index < SEEDS_B.length; index++) {
            SEEDS_B_SHIFTED[index] = SEEDS_B[index] >> 18;
        }
        // 约 0.6931
        COEFF_A = 2839;
        // 约 1.4426
        COEFF_B = 5909;
        for(int index = 0; index < SEEDS_C.length; index++) {
            SEEDS_C_SHIFTED[index] = SEEDS_C[index] >> 19;
        }
        for(int index = 0; index < SEEDS_D.length; index++) {
            SEEDS_D_SHIFTED[index] = SEEDS_D[index] >> 19;
        }
        // 分数掩码
        FRAC_MASK = ONE - 1;
        // 0.01745
        DEG_TO_RAD = divide(TWO_PI, toFixed(180));
        RAD_TO_DEG = divide(toFixed(180), TWO_PI);
        // ONE 的十进制位数及对应的 10 的幂
        DECIMAL_SCALE = 1;
        DECIMAL_DIGITS = 0;
        // Counts the decimal digits of ONE: 4096 becomes 409, 40, 4 and then 0 in four steps, so
        // DECIMAL_DIGITS is 4 and DECIMAL_SCALE is 10000; these set how many fraction digits are
        // parsed and printed.
        int m_temp = ONE;
        for(; m_temp != 0;) {
            m_temp /= 10;
            DECIMAL_SCALE *= 10;
            DECIMAL_DIGITS++;
        }
        MARKER = 65;
    }

    /**
     * @param _hex16 整数
     * @return 定点数
     */
	public static int toFixed(final int _hex16) {
		// Shifts the magnitude and then restores the sign, so -3 becomes -(3 << 12) = -12288.
		return _hex16 < 0 ? -((-_hex16) << SHIFT) : (_hex16 << SHIFT);
	}

	/**
	 * @param _x X
	 * @param _y Y
	 * @return 结果
	 */
	public static int multiply(final int _x, final int _y) {
		// Widens to long so the product cannot overflow before the shift: 2.0 × 1.5 is 8192 × 6144
		// = 50331648, and >> 12 gives 12288, which is 3.0.
		return (int)(((long)_x * (long)_y) >> SHIFT);
	}

	/**
	 * @param _xStr X字符串
	 * @return 结果
	 */
	public static int parseFixed(final String _xStr) {
        // The input must be non-empty because charAt(0) is read first. Tracing "-1.25": the minus
        // is stripped and m_isPositive is set to 1, the integer part is 1, and the fraction "25"
        // is padded to 2500. Then 4096 + (2500 << 12) / 10000 = 5120, which is negated to -5120.
        // Fraction digits past the fourth are cut off, not rounded, and forms like ".5" and "3."
        // are accepted.
        String xStr = _xStr;
		// 符号、整数与小数部分
		int m_isPositive = 0, m_intPart, m_decPart = 0;
		String m_tempStr;
		// 查找负号
		if(xStr.charAt(0) == '-') {
			xStr = xStr.substring(1);
			m_isPositive = 1;
		}
		// 查找小数点
		int m_idx = xStr.indexOf('.');
		if(m_idx < 0) {
			m_intPart = Integer.parseInt(xStr);
			m_tempStr = null;
		} else if(m_idx == 0) {
			m_intPart = 0;
			m_tempStr = xStr.substring(1);
		} else if(m_idx == xStr.length() - 1) {
			m_intPart = Integer.parseInt(xStr.substring(0, m_idx));
			m_tempStr = null;
		} else {
			m_intPart = Integer.parseInt(xStr.substring(0, m_idx));
			m_tempStr = xStr.substring(m_idx + 1);
		}
		// 小数部分
		if(m_tempStr != null) {
			if(m_tempStr.length() > DECIMAL_DIGITS) {
				m_tempStr = m_tempStr.substring(0, DECIMAL_DIGITS);
			}
			if(m_tempStr.length() > 0) {
				m_decPart = Integer.parseInt(m_tempStr);
				for(int m_m = DECIMAL_DIGITS - m_tempStr.length(); m_m > 0; m_m--) {
					m_decPart *= 10;
				}
			}
		}
		// 计算值
		final int m_temp = (m_intPart << SHIFT) + ((m_decPart << SHIFT) / DECIMAL_SCALE);
		return m_isPositive != 0 ? -m_temp : m_temp;
	}

	/**
	 * @param _hex32 定点数
	 * @return 结果
	 */
	public static int toInt(final int _hex32) {
		// Truncates toward zero instead of shifting the signed value: -1.5 (-6144) gives -1,
		// whereas -6144 >> 12 would give -2.
		return _hex32 < 0 ? -((-_hex32) >> SHIFT) : (_hex32 >> SHIFT);
	}

	/**
	 * @param _dividend 被除数
	 * @param _divisor 除数
	 * @return 结果
	 */
	public static int divide(int _dividend, final int _divisor) {
		int result = 0;
		if(_dividend != 0) {
			if(_divisor == 0) {
				if(_dividend < 0) result = Integer.MIN_VALUE + 1;
				else result = Integer.MAX_VALUE;
			} else {
				// 记录符号
				boolean isNotSame = false;
				if(_dividend < 0) {
					_dividend = -_dividend;
					isNotSame = true;
				}
				int DIVISOR;
				if(_divisor < 0) {
					DIVISOR = -_divisor;
					isNotSame ^= true;
				} else {
                    DIVISOR = _divisor;
                }
				// Works on magnitudes. The dividend is shifted left until bit 30 is set, and the
				// divisor's trailing zero bits are dropped, which keeps precision in the integer
				// division; the result is then shifted by SHIFT minus both counts. For 2.0 / 1.0,
				// 8192 needs 17 left shifts and 4096 has 12 trailing zeros, so (8192 << 17) / 1 =
				// 1 << 30 is shifted right by 17 back to 8192.
				int bitsFromLeft = 0;
				while((_dividend & (1 << (31 - 1 - bitsFromLeft))) == 0) {
					bitsFromLeft++;
				}
				int bitsFromRight = 0;
				while((DIVISOR & (1 << bitsFromRight)) == 0) {
					bitsFromRight++;
				}
				int bitsNeeded = SHIFT - (bitsFromLeft + bitsFromRight);
				result = (_dividend << bitsFromLeft) / (DIVISOR >> bitsFromRight);
				if(bitsNeeded > 0) result <<= bitsNeeded;
				else result >>= -bitsNeeded;
				if(isNotSame) {
					result = -result;
				}
			}
		}
		return result;
	}

	/**
	 * @param _value 值
	 * @return 结果
	 */
	public static String toDecimalString(final int _value) {
		int VALUE = _value;
		boolean isNegative = false;
		if(VALUE < 0) {
			isNegative = true;
			VALUE = -VALUE;
		}
		final int m_int = VALUE >> SHIFT;
		// Scales the fraction bits to four decimal digits and pads them with leading zeros: 100
		// gives 100 × 10000 >> 12 = 244, printed as "0.0244".
		StringBuffer m_dec = new StringBuffer().append((((VALUE & FRAC_MASK) * DECIMAL_SCALE) >> SHIFT));
		for(int m_i = DECIMAL_DIGITS - m_dec.length(); m_i > 0; m_i--) {
			// 前补0
			m_dec.insert(0, "0");
		}
		// The minus sign is written separately, so -0.5 prints as "-0.5000".
		return new StringBuffer().append(isNegative ? "-" : "").append(m_int).append(".").append(m_dec.toString()).toString();
	}

	/**
	 * @param _x X
	 * @return 结果
	 */
	public static int ceil(final int _x) {
		int X = _x;
		boolean isNegative = false;
		if(X < 0) {
			isNegative = true;
			X = -X;
		}
		// Rounds the magnitude, so negatives move toward zero, which is upward for them: -1.5
		// (-6144) gives -4096 (-1.0), 1.5 (6144) gives 8192 (2.0), and exact integers are returned
		// unchanged.
		if((X & FRAC_MASK) == 0) {
			if(isNegative) X = -X;
		} else {
			if(isNegative) X = -(X & (~FRAC_MASK));
			else X = (X & (~FRAC_MASK)) + ONE;
		}
		return X;
	}
}
