package com.installshield.product.service.product;

import com.installshield.wizard.service.ServiceException;

import java.util.HashMap;

/**
 * Stand-in for the installer framework's product service. It answers from the product tree as the
 * user selected it, words of the form beanId.property=value, or property=value for a property of
 * the product itself; true and false become Booleans.
 */
public class ProductService
{
    // The properties by bean id; the product's own under null.
    private HashMap beans = new HashMap();

    public ProductService( String[] productTree )
    {
        for ( int i = 0; i < productTree.length; i++ ) {
            String word = productTree[i];
            int equals = word.indexOf( '=' );
            if ( equals < 0 ) {
                throw new IllegalArgumentException( "Not beanId.property=value: " + word );
            }
            int dot = word.lastIndexOf( '.', equals );
            String beanId = dot < 0 ? null : word.substring( 0, dot );
            String value = word.substring( equals + 1 );
            HashMap properties = (HashMap)beans.get( beanId );
            if ( properties == null ) {
                properties = new HashMap();
                beans.put( beanId, properties );
            }
            properties.put( word.substring( dot + 1, equals ), "true".equals( value ) || "false".equals( value ) ? Boolean.valueOf( value ) : (Object)value );
        }
    }

    public Object getProductBeanProperty( String productURL, String beanId, String property )
        throws ServiceException
    {
        HashMap properties = (HashMap)beans.get( beanId );
        if ( properties == null && beanId != null ) {
            throw new ServiceException( ServiceException.FAILED, "No such bean in " + productURL + ": " + beanId );
        }
        return properties == null ? null : properties.get( property );
    }
}
