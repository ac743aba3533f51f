package pt.ist.dap.implementation.simple;

import java.util.HashMap;
import java.util.Set;

import pt.ist.dap.context.Context;
import pt.ist.dap.structure.NoSuchPFieldException;
import pt.ist.dap.structure.PField;
import pt.ist.dap.util.Log;

public class MarkovContext extends Context
{
    private HashMap<PField,HashMap<String,PField>> stats;
    private PField last;

    public MarkovContext()
    {
        super();
        last = null;
        stats = new HashMap<PField,HashMap<String,PField>>();
    }

    public void updateReadStatistics( String className, String fieldName, int times )
    {
        try
        {
            PField current = SimpleContextManager.getPFieldCopy( className, fieldName );
            HashMap<String,PField> fields;
            PField f;
            if ( last != null )
            {
                if ( stats.containsKey( last ) )
                {
                    fields = stats.get( last );
                } else
                {
                    fields = new HashMap<String,PField>();
                }

                f = fields.get( className );
                if ( f != null )
                {
                    // The new current information is already here, so we simply update it
                    f.updateReadStatistics( 1 );
                } else
                {
                    // The new field is still not an element of the last view
                    current.updateReadStatistics( 1 );
                    fields.put( className, current );
                }
                stats.put( last, fields );
            }
            last = current;

        } catch ( NoSuchPFieldException ex )
        {
            Log.exception( ex, "MarkovContext::updateReadStatistics" );
        } catch ( Exception ex )
        {
            Log.exception( ex, "MarkovContext::updateReadStatistics" );
            ex.printStackTrace();
        }
    }

    public void updateWriteStatistics( String className, String fieldName, int times )
    {

    }

    public String getStoredInfo()
    {
        return "";
    }

    public String toCSVString()
    {
        String result = "";
        result += "\n_________________________________\n";
        Set<PField> keys = stats.keySet();
        for ( PField f1 : keys )
        {
            result += f1.getClassName() + "," + f1.getName() + "," + f1.getSurroundingClassName() + "\n";
            HashMap<String,PField> vals = stats.get( f1 );
            for ( PField f2 : vals.values() )
            {
                result += f2.toCSVStringMarkov();
            }
        }
        result += "\n_________________________________\n";
        return result;
    }

    public int calculateLocalRelReads()
    {
        Log.debug( "MarkovContext::calculateLocalRelReads not supposed to be invoked" );
        return 0;
    }

    public int calculatePrevLocalRelReads()
    {
        Log.debug( "MarkovContext::calculatePrevLocalRelReads not supposed to be invoked" );
        return 0;
    }

    public int calculateCurrentLocalRelReads()
    {
        Log.debug( "MarkovContext::calculateCurrentLocalRelReads not supposed to be invoked" );
        return 0;
    }

    public void calculateGlobalRelReads( int totalReads )
    {
        Log.debug( "MarkovContext::calculateGlobalRelReads not supposed to be invoked" );
    }

    public void calculatePrevGlobalRelReads( int totalReads )
    {
        Log.debug( "MarkovContext::calculatePrevGlobalRelReads not supposed to be invoked" );
    }

    public void calculateCurrentGlobalRelReads( int totalReads )
    {
        Log.debug( "MarkovContext::calculateCurrentGlobalRelReads not supposed to be invoked" );
    }

    public int[] generatePartialGlobalHistogram( double minRange, double maxRange )
    {
        Log.debug( "MarkovContext::generatePartialGlobalHistogram not supposed to be invoked" );
        return null;
    }

    public int[] generatePartialPrevGlobalHistogram( double minRange, double maxRange )
    {
        Log.debug( "MarkovContext::generatePartialPrevGlobalHistogram not supposed to be invoked" );
        return null;
    }

    public int[] generatePartialCurrentGlobalHistogram( double minRange, double maxRange )
    {
        Log.debug( "MarkovContext::generatePartialCurrentGlobalHistogram not supposed to be invoked" );
        return null;
    }

    public void accumulatePrevData()
    {
    }

    public void updateMarkovChainMatrix()
    {
        Set<PField> keys = stats.keySet();
        HashMap<String,PField> fields;
        for ( PField k : keys )
        {
            fields = stats.get( k );
            for ( PField p : fields.values() )
            {
                SimpleContextManager.updateMarkovMatrix( k, p );
            }
        }
    }
}
