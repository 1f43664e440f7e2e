/*
 * Chooses the user's locale from a locale request parameter, or else from the session, or else the
 * JVM default. An explicit parameter is written to the session under ATTR_LOCALE, which is where
 * later requests find it, and setLocale writes nothing.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionLocaleResolver implements LocaleResolver{

    /**
     * When non-null, names a value in the session's Context that overrides the session's locale
     * attribute.
     */
    private String localeDataName = null;

    public SessionLocaleResolver(){

    }

    public Locale resolveLocale(HttpServletRequest request, HttpServletResponse response, SessionManager sessionManager) {

        String localeName = null;
        Locale locale = null;

        //get the user refrence locale for the request.
        EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Get user's locale settings via session...");

        //if user has set one explitly,respect it.
        localeName = request.getParameter("locale");
        // Parsing matches the cookie resolver: "en_US" gives language en and country US, and "fr"
        // gives language fr only.
        if(localeName != null && localeName.length() > 0){
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "User has chose refence locale as ["+localeName+"].");
            //format: xx_CC
            int idx = localeName.indexOf('_');
            if(idx != -1){
                String language = localeName.substring(0, idx);
                String country = localeName.substring(idx + 1);

                locale = new Locale(language,country);

                //set the explict locale into session.
                EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,"set Use's refence locale ["+localeName+"] to session.");
            }
            else{
                locale = new Locale(localeName);
            }

            //set the locale data to seesion
            Session session = sessionManager.getSession(request,response,true);
            if(session != null){
                session.setAttribute(EMPConstance.ATTR_LOCALE,locale);
            }
            setLocale(request,response,locale);
            return locale;
        }

        //get locale data from session
        Session session = sessionManager.getSession(request,response,false);
        if(session != null){
            Locale l = (Locale)session.getAttribute(EMPConstance.ATTR_LOCALE);
            //if a locale data name is configured, take the locale from the session context
            if(localeDataName != null){
                Context context = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
                if(context != null){
                    try {
                        // A locale found in the Context replaces the attribute copy and is written
                        // back to the session so the two agree.
                        l = (Locale)context.getDataValue(localeDataName);
                        if(l != null)
                            session.setAttribute(EMPConstance.ATTR_LOCALE,l);
                    } catch (Exception e) {
                        // If the Context lookup fails but the session already had a locale, that
                        // locale is used and nothing is logged.
                        if(l == null)
                            EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "Failed to get user's locale setting: ", e);
                    }
                }
            }
            if(l != null)
                return l;
        }

        return Locale.getDefault();
    }

    /**
     * Does nothing, because resolveLocale already persists the choice through the session
     * attribute.
     */
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {

    }
}
