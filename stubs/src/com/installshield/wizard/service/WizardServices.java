package com.installshield.wizard.service;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.service.file.FileService;

/**
 * Stand-in for the installer framework's services, by name: "fileService" always, and
 * "productService" in a running installer.
 */
public class WizardServices
{
    private FileService     fileService = new FileService();
    private ProductService  productService;

    public WizardServices( ProductService productService )
    {
        this.productService = productService;
    }

    public Object getService( String name )
        throws ServiceException
    {
        if ( "fileService".equals( name ) ) {
            return fileService;
        }
        if ( "productService".equals( name ) && productService != null ) {
            return productService;
        }
        throw new ServiceException( ServiceException.FAILED, "No such service: " + name );
    }
}
