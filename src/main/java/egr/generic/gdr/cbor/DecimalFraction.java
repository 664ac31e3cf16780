/*
 * Holds a decimal fraction, a coefficient times ten to the power m_qexp, built from a CBOR-style
 * integer in which a negative value with argument n stands for -1 - n. A coefficient that fits a
 * signed long is kept in m_magnitude as the signed value itself. Larger coefficients go into
 * m_bigMagnitude as big-endian unsigned magnitude bytes, with the sign in m_neg, and each
 * conversion method picks whichever representation is set.
 */
package egr.generic.gdr.cbor;

import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.math.BigInteger;

final class DecimalFraction {
	private final boolean m_neg;
	private final long m_magnitude;
	private final byte[] m_bigMagnitude;
	private final short m_qexp;
	
	/**
	 * mag is the raw 64-bit argument; when it is non-negative it fits in 63 bits, so -1 - mag is
	 * just ~mag, e.g. negative with 4 gives -5.
	 */
	DecimalFraction(boolean neg, long mag, short qexp) {
		m_neg = neg;
		if(mag >= 0) {
			if(neg) {
				mag = ~mag;
			}
			m_magnitude = mag;
			m_bigMagnitude = null;
		} else {
			// The top bit is set, so the magnitude is mag + 1 when negative. If that wraps to 0
			// (mag was all ones), the magnitude is 2^64, written as 1 followed by eight zero
			// bytes.
			int n = neg && (++mag == 0) ? 9 : 8;
			byte[] mbyt = new byte[n];
			for(int p = n; mag != 0; mag >>>= 8) {
				mbyt[--p] = (byte)mag;
			}
			if(n == 9) {
				mbyt[0] = 1;
			}
			m_magnitude = 0;
			m_bigMagnitude = mbyt;
		}
		m_qexp = qexp;
	}
	DecimalFraction(boolean neg, byte[] mbyt, short qexp) {
		m_neg = neg;
		int n = mbyt.length;
		// Takes the big branch when the bytes exceed 63 bits. For a negative value it adds one to
		// the passed array itself, carrying from the last byte, so the caller's array is changed.
		// An array of all 0xFF bytes becomes a new array holding 1 followed by n zeros.
		if(n >= 8 && (n != 8 || mbyt[0] < 0)) {
			if(neg) {
				int i = n;
				while(--i >= 0) {
					if(++mbyt[i] != 0) {
						break;
					}
				}
				if(i < 0) {
					mbyt = new byte[n+1];
					mbyt[0] = 1;
				}
			}
			m_magnitude = 0;
			m_bigMagnitude = mbyt;
		} else {
			long mag = 0;
			// Short arrays fold into a long; an empty array gives 0, or -1 when neg.
			for(int i = 0; i < n; ++i) {
				mag = (mag << 8) | (mbyt[i] & 0xFF);
			}
			m_magnitude = neg ? ~mag : mag;
			m_bigMagnitude = null;
		}
		m_qexp = qexp;
	}
	
	float floatValue() {
		return bigDecimalValue().floatValue();
	}
	double doubleValue() {
		return bigDecimalValue().doubleValue();
	}
	Decimal64 decimal64Value() {
		if(m_bigMagnitude == null) {
			return new Decimal64(m_magnitude,m_qexp);
		}
		return Decimal64.valueOf(m_neg ? -1 : 1,m_bigMagnitude,m_qexp);
	}
	Decimal128 decimal128Value() {
		if(m_bigMagnitude == null) {
			return Decimal128.valueOf(m_magnitude,m_qexp);
		}
		return Decimal128.valueOf(m_neg ? -1 : 1,m_bigMagnitude,m_qexp);
	}
	BigDecimal bigDecimalValue() {
		BigInteger mag;
		if(m_bigMagnitude == null) {
			mag = BigInteger.valueOf(m_magnitude);
		} else {
			mag = new BigInteger(m_neg ? -1 : 1,m_bigMagnitude);
		}
		// The scale is -qexp, so coefficient 12345 with qexp -2 gives 123.45.
		return new BigDecimal(mag,-m_qexp);
	}
}
