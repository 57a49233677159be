/*
 * A list of Match objects; isMatched returns true as soon as any match covers the coordinate, and
 * false when the list is empty.
 */
package com.galravo.jewelsquest;

import java.util.ArrayList;

public class MultipleMatch extends ArrayList<Match> {
    private static final long serialVersionUID = 1L;
    
    public boolean isMatched(Coord c)
    {
        int nNumChain = size();
        for(int i=0;i<nNumChain;i++)
        {
            if(get(i).isMatched(c))
                return true;
        }
        return false;
    }
}
