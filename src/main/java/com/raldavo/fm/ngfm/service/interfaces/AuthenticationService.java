/*
 * Declares two login operations: a no-argument one, and one that takes a URL and returns a String;
 * both may throw.
 */
package com.raldavo.fm.ngfm.service.interfaces;

public interface AuthenticationService 
{
    /**
     * truly the "authentication" bit. 
     */
    void login() throws Exception; 

    String login(String url) throws Exception;
}
