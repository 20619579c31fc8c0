/*
 * Tests IsWibuMacSelectedWizardBeanCondition and GSDockIconWizardAction inside a Wizard run.
 * DockAction records whether it ran and which install location it saw, and runs pairs the
 * condition with it over a given product tree, so the result of the condition shows as whether the
 * action executed.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The selection condition and the Dock icon action base, in the installer.
 */
public class WizardBeansTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** An installer author's action on the Dock icon. */
    public static class DockAction extends GSDockIconWizardAction
    {
        /**
         * Only execute sets this, so false means the condition stopped the action.
         */
        boolean executed;
        String installLocation;

        public void execute( WizardBeanEvent event )
        {
            executed = true;
            installLocation = getInstallLocation();
        }
    }

    @Test
    public void conditionHoldsOnlyWhenFeatureAndComponentAreSelected()
    {
        // With evaluate 1, the action runs only when both bean ids are active in the product tree.
        assertTrue( runs( 1, new String[] { "feature.active=true", "component.active=true" } ) );
        assertFalse( runs( 1, new String[] { "feature.active=true", "component.active=false" } ) );
        assertFalse( runs( 1, new String[] { "feature.active=false", "component.active=true" } ) );
        // A feature that is missing from the tree counts as not selected.
        assertFalse( runs( 1, new String[] { "component.active=true" } ) );
        // Evaluate 2 negates the result, so two selected beans stop the action.
        assertFalse( runs( 2, new String[] { "feature.active=true", "component.active=true" } ) );
    }

    @Test
    public void conditionDescribesItsNegationAndDeclaresTheProductService() throws IOException
    {
        IsWibuMacSelectedWizardBeanCondition condition = new IsWibuMacSelectedWizardBeanCondition();
        // describe states the requirement, and with evaluate 2 it states the negation.
        assertEquals( "Standard Wizard must be enabled.", condition.describe() );
        condition.setEvaluate( 2 );
        assertEquals( "Standard Wizard must not be enabled.", condition.describe() );

        DockAction action = new DockAction();
        action.setTarget( "Dock" );
        action.setCondition( condition );
        WizardBuilderSupport support = new WizardBuilderSupport( temp.getRoot() );
        support.build( Arrays.asList( new Object[] { action } ) );
        // Building the action with this condition is expected to declare productService as the
        // only required service.
        assertEquals( Arrays.asList( new String[] { "productService" } ), support.getRequiredServices() );
    }

    @Test
    public void dockActionBuildRefusesABlankTarget() throws IOException
    {
        DockAction blank = new DockAction();
        // A target made only of a space counts as blank.
        blank.setTarget( " " );
        DockAction action = new DockAction();
        action.setTarget( "Dock" );
        WizardBuilderSupport support = new WizardBuilderSupport( temp.getRoot() );
        support.build( Arrays.asList( new Object[] { blank, action } ) );

        // Only the blank action is reported; the action with target Dock builds without error.
        assertEquals( 1, support.getErrors().size() );
        assertTrue( support.getErrors().get( 0 ).toString().indexOf( "'target'" ) > 0 );
    }

    @Test
    public void dockActionAnswersTheInstallLocationOrNothing()
    {
        DockAction action = new DockAction();
        // The install location comes from the absoluteInstallLocation argument of the running
        // wizard.
        new Wizard( temp.getRoot(), new String[] { "absoluteInstallLocation=/Applications/App" } ).run( Arrays.asList( new Object[] { action } ) );
        assertEquals( "/Applications/App", action.installLocation );

        action = new DockAction();
        // Outside a wizard run, the location is the empty string rather than null.
        action.execute( null );
        assertEquals( "", action.installLocation );
    }

    @Test
    public void restartDockRunsTheScriptAndDeletesIt()
    {
        int scripts = WibuDriverTest.tempFiles( "DockRestart" );
        new DockAction().restartDock();
        // An unchanged count of DockRestart temporary files shows that the script was deleted
        // after it ran.
        assertEquals( scripts, WibuDriverTest.tempFiles( "DockRestart" ) );
    }

    private boolean runs( int evaluate, String[] productTree )
    {
        IsWibuMacSelectedWizardBeanCondition condition = new IsWibuMacSelectedWizardBeanCondition();
        // These ids match the feature and component keys in the product tree strings.
        condition.setArchiCADFeatureBeanId( "feature" );
        condition.setWibuMacComponentBeanId( "component" );
        condition.setEvaluate( evaluate );
        DockAction action = new DockAction();
        action.setCondition( condition );
        new Wizard( temp.getRoot(), productTree ).run( Arrays.asList( new Object[] { action } ) );
        return action.executed;
    }
}
