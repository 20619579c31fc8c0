package com.installshield.wizard;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the installer that the framework builds. Its command runs an installer folder
 * made by WizardBuilderSupport with the product tree as the user selected it:
 *
 *     java com.installshield.wizard.Wizard installer-folder [beanId.property=value ...]
 *
 * Each action whose condition is absent or holds is executed, in the order of the project.
 */
public class Wizard
{
    File            folder;
    WizardServices  services;

    public Wizard( File folder, String[] productTree )
    {
        this.folder = folder;
        services = new WizardServices( new ProductService( productTree ) );
    }

    public static void main( String[] args )
        throws IOException
    {
        if ( args.length < 1 ) {
            System.err.println( "usage: Wizard installer-folder [beanId.property=value ...]" );
            System.exit( 2 );
        }
        String[] productTree = new String[args.length - 1];
        System.arraycopy( args, 1, productTree, 0, productTree.length );
        new Wizard( new File( args[0] ), productTree ).run();
    }

    public void run()
        throws IOException
    {
        run( WizardBuilderSupport.readBeans( new File( folder, WizardBuilderSupport.BEANS ) ) );
    }

    public void run( List beans )
    {
        for ( Iterator i = beans.iterator(); i.hasNext(); ) {
            ((WizardBean)i.next()).wizard = this;
        }
        for ( Iterator i = beans.iterator(); i.hasNext(); ) {
            WizardBean bean = (WizardBean)i.next();
            if ( bean instanceof WizardAction && (bean.getCondition() == null || bean.getCondition().holds()) ) {
                System.out.println( "executing " + bean.getBeanId() );
                ((WizardAction)bean).execute( new WizardBeanEvent( bean ) );
            }
            else {
                System.out.println( "skipping " + bean.getBeanId() );
            }
        }
    }
}
