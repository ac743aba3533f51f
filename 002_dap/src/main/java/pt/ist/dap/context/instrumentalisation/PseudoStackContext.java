package pt.ist.dap.context.instrumentalisation;

import java.io.IOException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import pt.ist.dap.statistics.instrumentalisation.InstrumentStats;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.StructureGenerator;
import pt.ist.dap.structure.StructureManager;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

public class PseudoStackContext
{
    // Constants
    private final static byte ARGLENGTH = 5;

    private static String targetDir;
    private static Util aux = new Util();

    /**
     * This method takes the necessary arguments and runs the specific methods to instrument the desired classes,
     * implementing the mentioned context.
     * 
     * @param args The arguments, which should be as follow:
     *  - args[0] - the classes to be analysed, separated by a space inside a " block
     *  - args[1] - the target directory to place the instrument classes
     *  - args[2] - the specific class CodeGenerator implementation to be used
     *  - args[3] - the target directory for the storage of the structure file
     *  - args[4] - the name to be given to the file to be generated for the storage of the analysis structure of the target classes
     */
    public static void main( String[] args ) throws Throwable
    {
        for ( String s : args )
        {
        }
        if ( args.length != ARGLENGTH )
        {
            System.err
                    .println( "Usage: java PseudoStackContext \"<class1> <class2> ... <classn>\" <targetDir> <codeGenClass> <structDir> <structFile>" );
            System.exit( 1 );
            return;
        }

        targetDir = args[1] + "/";

        Log.DEBUGMODE = true;

        ClassPool pool = ClassPool.getDefault();
        String[] classes = aux.fileToClass( args[0] ).split( " " );
        CtClass[] classesToAnalyse = pool.get( classes );

        Class genClass = Class.forName( args[2] );
        CodeGenerator gen = (CodeGenerator) genClass.newInstance();
        StructureManager mng = new StructureManager( args[3], args[4] );

        for ( CtClass cls : classesToAnalyse )
        {
            try
            {
                PseudoStackContext.instrument( cls, pool, gen );
                PClass pCls = StructureGenerator.generatePClass( Class.forName( cls.getName() ) );
                mng.addPClass( pCls );
            } catch ( Throwable ex )
            {
                Log.exception( ex, "PseudoStackContext::main" );
            }
        }

        InstrumentStats.instrument( classesToAnalyse );

        for ( CtClass cls : classesToAnalyse )
        {
            PseudoStackContext.writeClassFile( cls, targetDir );
        }

        mng.store();

    }

    private static void instrument( CtClass ctClass, ClassPool pool, CodeGenerator generator )
    {
        String baseName = ctClass.getName();
        String shortName = ctClass.getSimpleName();

        CtMethod[] methods = ctClass.getDeclaredMethods();

        for ( CtMethod method : methods )
        {
            String simpleName = method.getName();
            String lowerCaseName = simpleName.toLowerCase();
            // Ignore get and set methods since they are not locally related
            if ( !lowerCaseName.startsWith( "get" ) && !lowerCaseName.startsWith( "set" ) )
            {
                try
                {
                    // First rename the original method
                    method.setName( simpleName + baseName.replace( '.', '_' ) + "$originalMethod" );

                    // Now we take the original method name and we create the wrapper that
                    // will work with the context management
                    CtMethod newMethod = CtNewMethod.copy( method, simpleName, ctClass, null );

                    // We add the inject code after renaming the copied method.
                    String code = "";
                    String returnType = method.getReturnType().getName();
                    if ( returnType.contains( "void" ) )
                    {
                        code = generator.getReturnVoidBody( simpleName, baseName.replace( '.', '_' ) );
                    } else
                    {
                        code = generator.getReturnNonVoidBody( simpleName, baseName.replace( '.', '_' ), returnType );
                    }
                    newMethod.setBody( code );
                    ctClass.addMethod( newMethod );
                } catch ( CannotCompileException ex )
                {
                    Log.exception( ex, "PseudoStackContext::instrument" );
                    ex.printStackTrace( System.out );
                    throw new Error( ex );
                } catch ( NotFoundException ex )
                {
                    Log.exception( ex, "PseudoStackContext::instrument" );
                } catch ( Throwable ex )
                {
                    // Continue with the following methods.
                }
            }
        }
    }

    public static void writeClassFile( CtClass cls, String targetDir )
    {
        try
        {
            cls.writeFile( targetDir );
        } catch ( CannotCompileException ex )
        {
            Log.exception( ex, "PseudoStackContext::writeClassFile" );
        } catch ( IOException ex )
        {
            Log.exception( ex, "PseudoStackContext::writeClassFile" );
        }
    }

}
