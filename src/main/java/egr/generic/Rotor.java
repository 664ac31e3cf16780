/*
 * Enciphers bytes through three keyed 256-entry substitution tables applied in series, each
 * shifted by an offset that advances as bytes pass. initialize derives the tables and a repeating
 * step pattern from the key, and with invert set replaces every table by its inverse so the same
 * instance then decrypts. start rewinds the offsets and the pattern position. Every call,
 * single-byte or array, advances that shared position, so both sides must use the same key, call
 * start at the same point and process the same number of bytes since then.
 */
package egr.generic;

/**
 * A three-rotor byte cipher.
 */
public final class Rotor
{
  // Constants
  private static final int ROTOR_SIZE = 256;
  private static final int MASK = ROTOR_SIZE - 1;
  /**
   * Marks an unfilled slot while a rotor is built; it lies outside 0..255, so it never equals a
   * placed value.
   */
  private static final int EMPTY = 0x0fff;
  private static final int XSIZE = 4099;


  // Instance fields
  private final int m_r1[] = new int[ROTOR_SIZE];
  private final int m_r2[] = new int[ROTOR_SIZE];
  private final int m_r3[] = new int[ROTOR_SIZE];
  private final byte m_x[] = new byte[XSIZE];
  /**
   * m_i is the position in m_x for the next byte; m_ofs1, m_ofs2 and m_ofs3 are the rotor offsets,
   * each 0..255.
   */
  private int m_i;
  private int m_ofs1;
  private int m_ofs2;
  private int m_ofs3;

  /**
   * Creates a new instance of the class.
   */
  public Rotor ()
  {
    // The tables stay zero-filled until initialize runs, so initialize must be called before any
    // encrypt or decrypt.
    start();
  }

  /**
   * Initializes the instance with a specified seed.
   */
  public void initialize (
    // The encryption key. If the key size is less than the ideal size (13) it will be doubled until it is at least that size.
    byte key[],
    // Whether or not to create the inverse table.
    boolean invert)
  {
    // Ensure the key size is large enough - make sure it's at least 13 bytes.
    int keyLength;
    // A null key fails here with NullPointerException; an empty key could never grow in the
    // doubling loop below.
    if (key.length == 0)
      throw new IllegalArgumentException("Key must not be empty.");
    // Each pass appends the key to itself, so a 5-byte key becomes 10 and then 20 bytes; only the
    // first 13 feed the seed.
    while ((keyLength = key.length) < 13)
    {
      byte data[] = new byte[keyLength * 2];
      System.arraycopy(key, 0, data, 0, keyLength);
      System.arraycopy(key, 0, data, keyLength, keyLength);
      key = data;
    }

    // Initialize the implementation.
    int r1[] = m_r1;
    int r2[] = m_r2;
    int r3[] = m_r3;
    int n;
    for (n = 0; n < ROTOR_SIZE; n++)
    {
      r3[n] = EMPTY;
      r2[n] = EMPTY;
      r1[n] = EMPTY;
    }

    // Compute the first value - the unencrypted seed.
    n = 123;
    for (int i = 0; i < 13; i++)
      n = n * (key[i] & 0xFF) + i;

    // Compute the first rotor; the counter only advances when a free slot is filled.
    int i, p;
    for (i = 0; i < ROTOR_SIZE;)
    {
      n = 5 * n + i;
      // n may have wrapped negative, but & MASK keeps only the low eight bits, so p is always
      // 0..255.
      p = (n % 65521) & MASK;
      // Values 0..255 each land in a distinct free slot, so the finished table is a permutation;
      // draws that hit a taken slot are discarded.
      if (r1[p] == EMPTY)
        r1[p] = i++;
    }


    // Compute the second rotor.
    for (i = 0; i < ROTOR_SIZE;)
    {
      n = 5 * n + i;
      p = (n % 65521) & MASK;
      if (r2[p] == EMPTY)
        r2[p] = i++;
    }

    // Compute the third rotor.
    for (i = 0; i < ROTOR_SIZE;)
    {
      n = 5 * n + i;
      p = (n % 65521) & MASK;
      if (r3[p] == EMPTY)
        r3[p] = i++;
    }


    // Compute the alternating shift sequence.
    byte x[] = m_x;
    for (i = 0; i < XSIZE; i++)
    {
      n = 5 * n + i;
      // Each step code is 0..3, and m_i walks through them in order.
      x[i] = (byte)((n % 65521) & 0x3);
    }

    // Do we need to invert the tables for decryption?
    if (invert)
    {
      // One scratch array serves all three inversions because invert overwrites it before reading.
      int qq[] = new int[ROTOR_SIZE];
      invert(r1, qq);
      invert(r2, qq);
      invert(r3, qq);
    }

    // Reset the encryption loop.
    start();
  }


  /**
   * Prepares the decoder for another pass through the data.
   */
  public void start ()
  {
    m_i = 0;
    m_ofs1 = m_ofs2 = m_ofs3 = 0;
  }



  /**
   * Encrypts one byte of data.
   * @param n The byte to encrypt.
   * @return The encrypted byte.
   */
  public byte encrypt (
    byte n)
  {
    // The byte passes through rotors 1, 2 and 3, each index shifted by that rotor's current
    // offset; the offsets step only after the lookups.
    int cc = m_r1[((n & 0xFF) + m_ofs1) & MASK];
    int yy = m_r2[(cc + m_ofs2) & MASK];
    cc = m_r3[(yy + m_ofs3) & MASK];

    // Step the rotors; a wrap-around carries into the next rotor.
    switch (m_x[m_i])
    {
      // Code 0 steps rotor 1, code 1 starts at rotor 2, code 2 steps only rotor 3, and code 3
      // steps nothing. The missing breaks carry a wrap to 0 onward: m_ofs1 at 255 with code 0
      // becomes 0 and m_ofs2 also advances.
      case 0:
        if ((m_ofs1 = (m_ofs1 + 1) & MASK) != 0)
          break;
      case 1:
        if ((m_ofs2 = (m_ofs2 + 1) & MASK) != 0)
          break;
      case 2:
        m_ofs3 = (m_ofs3 + 1) & MASK;
        break;
    }

    if (++m_i == XSIZE)
        m_i = 0;

    return (byte)cc;
  }


  /**
   * Encrypts an array of bytes.
   * The operation is done in-place, changing the contents of the array.
   */
  public void encrypt (
    // The data to be encrypted.
    byte data[])
  {
    // The loop works on local copies, which must be written back at the end so the next call
    // continues from this position.
    int m_r1[] = this.m_r1;
    int m_r2[] = this.m_r2;
    int m_r3[] = this.m_r3;
    byte m_x[] = this.m_x;
    int m_i = this.m_i;
    int m_ofs1 = this.m_ofs1;
    int m_ofs2 = this.m_ofs2;
    int m_ofs3 = this.m_ofs3;

    for (int i = 0, length = data.length; i < length; i++)
    {
      int yy = m_r1[((data[i] & 0xFF) + m_ofs1) & MASK];
      int zz = m_r2[(yy + m_ofs2) & MASK];
      int n = m_r3[(zz + m_ofs3) & MASK];

      switch (m_x[m_i])
      {
        case 0:
          if ((m_ofs1 = (m_ofs1 + 1) & MASK) != 0)
            break;
        case 1:
          if ((m_ofs2 = (m_ofs2 + 1) & MASK) != 0)
            break;
        case 2:
          m_ofs3 = (m_ofs3 + 1) & MASK;
          break;
      }

      if (++m_i == XSIZE)
          m_i = 0;

      data[i] = (byte) n;
    }

    // Save the changed values
    this.m_i = m_i;
    this.m_ofs1 = m_ofs1;
    this.m_ofs2 = m_ofs2;
    this.m_ofs3 = m_ofs3;
  }





  /**
   * Decrypts one byte of data.
   * @param n The byte to decrypt.
   * @return The decrypted byte.
   */
  public byte decrypt (
    byte n)
  {
    // Walks the inverted rotors in reverse order and subtracts each offset instead of adding it.
    // Inverted r3 returns the rotor-2 output plus m_ofs3, and so on, down to the original byte
    // plus m_ofs1.
    int cc = m_r3[n & 0xFF];
    int yy = m_r2[(cc - m_ofs3) & MASK];
    cc = (m_r1[(yy - m_ofs2) & MASK] - m_ofs1) & MASK;

    switch (m_x[m_i])
    {
      case 0:
        if ((m_ofs1 = (m_ofs1 + 1) & MASK) != 0)
          break;
      case 1:
        if ((m_ofs2 = (m_ofs2 + 1) & MASK) != 0)
          break;
      case 2:
        m_ofs3 = (m_ofs3 + 1) & MASK;
        break;
    }

    if (++m_i == XSIZE)
        m_i = 0;

    return (byte)cc;
  }


  /**
   * Decrypts an array of bytes.
   * The operation is done in-place, changing the contents of the array.
   */
  public void decrypt (
    // The data to be decrypted.
    byte data[])
  {
    int m_r1[] = this.m_r1;
    int m_r2[] = this.m_r2;
    int m_r3[] = this.m_r3;
    byte m_x[] = this.m_x;
    int m_i = this.m_i;
    int m_ofs1 = this.m_ofs1;
    int m_ofs2 = this.m_ofs2;
    int m_ofs3 = this.m_ofs3;


    for (int i = 0, length = data.length; i < length; i++)
    {
      int zz = m_r3[data[i] & 0xFF];
      int yy = m_r2[(zz - m_ofs3) & MASK];
      int n = (m_r1[(yy - m_ofs2) & MASK] - m_ofs1) & MASK;

      switch (m_x[m_i])
      {
        case 0:
          if ((m_ofs1 = (m_ofs1 + 1) & MASK) != 0)
            break;
        case 1:
          if ((m_ofs2 = (m_ofs2 + 1) & MASK) != 0)
            break;
        case 2:
          m_ofs3 = (m_ofs3 + 1) & MASK;
          break;
      }

      if (++m_i == XSIZE)
          m_i = 0;

      data[i] = (byte)n;
    }

    // Save the changed values
    this.m_i = m_i;
    this.m_ofs1 = m_ofs1;
    this.m_ofs2 = m_ofs2;
    this.m_ofs3 = m_ofs3;
  }



  /**
   * Turns a permutation into its inverse: if pp[5] was 9, pp[9] becomes 5. qq holds the old
   * contents so the writes do not disturb the reads.
   */
  private void invert (
    int pp[],
    int qq[])
  {
    System.arraycopy(pp, 0, qq, 0, ROTOR_SIZE);
    for (int i = 0; i < ROTOR_SIZE; i++)
      pp[qq[i]] = i;
  }
}
