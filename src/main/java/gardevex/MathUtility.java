package gardevex;

public class MathUtility
{
  /**
    The maximum number of digits in the right-hand float.
   */
  private static final int DOUBLE_ACCURACY = 13;

  /**
    Rounds the specified double to the specified number of digits.

    @param d the number to round
    @param digits the maximum number of digits in d in the resultant number
   */
  public static double round(double d, int digits)
  {
    double bigd = d * Math.pow(10, digits);
    long rounded = Math.round(bigd);
    return rounded / Math.pow(10, digits);
  }

  /**
    Rounds the specified float to the specified number of digits.

    @param f the number to round
    @param digits the maximum number of digits in d in the resultant number
   */
  public static float round(float f, int digits)
  {
    double bigd = f * Math.pow(10, digits);
    long rounded = Math.round(bigd);
    return (float)(rounded / Math.pow(10, digits));
  }

  /**
    Computes the integral part of the specified number.
   */
  public static int ip(double d)
  {
    if (d < 0) return (int)Math.round(Math.ceil(d));
    return (int)Math.round(Math.floor(d));
  }

  /**
    Computes the fractional part of the specified number.

    Returns the right-hand side float of the double, rounded
    to {@link #DOUBLE_ACCURACY} digits.
   */
  public static double fp(double d)
  {
    return round((d - ip(d)), DOUBLE_ACCURACY);
  }
}
