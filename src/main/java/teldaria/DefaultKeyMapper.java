/*
 * Maps negative platform key codes to small action numbers through a fixed switch, with the same
 * results as KeyMapper's table; any unlisted code, including every positive one, yields 8.
 */
package teldaria;

public final class DefaultKeyMapper extends KeyMapper
{

    public DefaultKeyMapper()
    {
    }

    public final char mapKey(int i)
    {
        switch(i)
        {
        case -4: 
            return 4;

        case -5: 
            return 2;

        case -8: 
            return 9;

        case -6: 
            return 0;

        case -2: 
            return 6;

        case -1: 
            return 5;

        case -3: 
            return 3;

        case -7: 
            return 1;
        }
        return 8;
    }
}
