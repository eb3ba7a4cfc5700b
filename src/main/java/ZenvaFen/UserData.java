package ZenvaFen;

/**
 * Names the second sign-in of CambioPwd; it holds nothing.
 */
public class UserData {
}
