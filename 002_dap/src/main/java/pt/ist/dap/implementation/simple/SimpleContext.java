package pt.ist.dap.implementation.simple;

import pt.ist.dap.context.Context;
import pt.ist.dap.statistics.StatisticsCalculator;
import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.NoSuchPFieldException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.StructureManager;
import pt.ist.dap.util.Log;

public class SimpleContext extends Context
{
    private StructureManager mng;

    public SimpleContext()
    {
        super();
        mng = new StructureManager();
    }

    public void updateReadStatistics( String className, String fieldName, int times )
    {
        PClass toUpdate;
        try
        {
            toUpdate = mng.getPClass( className );
            toUpdate.getPField( fieldName ).updateReadStatistics( times );

        } catch ( NoSuchPClassException ex )
        {
            try
            {
                toUpdate = SimpleContextManager.getPClassCopy( className );
                toUpdate.getPField( fieldName ).updateReadStatistics( times );
                mng.addPClass( toUpdate );
            } catch ( NoSuchPClassException exc )
            {
                Log.exception( exc, "SimpleContext::updateReadStatistics" );
            } catch ( NoSuchPFieldException exc )
            {
                Log.exception( exc, "SimpleContext::updateReadStatistics" );
            }
        } catch ( NoSuchPFieldException ex )
        {
            Log.exception( ex, "SimpleContext::updateReadStatistics" );
        }
    }

    public void updateWriteStatistics( String className, String fieldName, int times )
    {
        PClass toUpdate;
        try
        {
            toUpdate = mng.getPClass( className );
            toUpdate.getPField( fieldName ).updateWriteStatistics( times );

        } catch ( NoSuchPClassException ex )
        {
            try
            {
                toUpdate = SimpleContextManager.getPClassCopy( className );
                toUpdate.getPField( fieldName ).updateWriteStatistics( times );
                mng.addPClass( toUpdate );
            } catch ( NoSuchPClassException exc )
            {
                Log.exception( exc, "SimpleContext::updateWriteStatistics" );
            } catch ( NoSuchPFieldException exc )
            {
                Log.exception( exc, "SimpleContext::updateWriteStatistics" );
            }
        } catch ( NoSuchPFieldException ex )
        {
            Log.exception( ex, "SimpleContext::updateWriteStatistics" );
        }
    }

    public String getStoredInfo()
    {
        return mng.getStoredInfo();
    }

    public String toCSVString()
    {
        return mng.toCSVString();
    }

    public int calculateLocalRelReads()
    {
        return StatisticsCalculator.calculateLocalRelReads( mng );
    }

    public int calculatePrevLocalRelReads()
    {
        return StatisticsCalculator.calculatePrevLocalRelReads( mng );
    }

    public int calculateCurrentLocalRelReads()
    {
        return StatisticsCalculator.calculateCurrentLocalRelReads( mng );
    }

    public void calculateGlobalRelReads( int totalReads )
    {
        StatisticsCalculator.calculateGlobalRelReads( totalReads, mng );
    }

    public void calculatePrevGlobalRelReads( int totalReads )
    {
        StatisticsCalculator.calculatePrevGlobalRelReads( totalReads, mng );
    }

    public void calculateCurrentGlobalRelReads( int totalReads )
    {
        StatisticsCalculator.calculateCurrentGlobalRelReads( totalReads, mng );
    }

    public int[] generatePartialGlobalHistogram( double minRange, double maxRange )
    {
        return StatisticsCalculator.generatePartialGlobalHistogram( minRange, maxRange, mng );
    }

    public int[] generatePartialPrevGlobalHistogram( double minRange, double maxRange )
    {
        return StatisticsCalculator.generatePartialPrevGlobalHistogram( minRange, maxRange, mng );
    }

    public int[] generatePartialCurrentGlobalHistogram( double minRange, double maxRange )
    {
        return StatisticsCalculator.generatePartialCurrentGlobalHistogram( minRange, maxRange, mng );
    }

    public void accumulatePrevData()
    {
        mng.accumulatePrevData();
    }
}
