/*
 * Chooses the user's locale for a servlet request. It tries, in order, a locale request parameter,
 * a locale cookie, a session attribute and the Accept-Language header, and finally falls back to
 * the JVM default. An explicit parameter is also saved into the session and, through setLocale,
 * into a cookie, so later requests find it. Locale names take the language_COUNTRY form and are
 * split at the first underscore.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieLocaleResolver implements LocaleResolver {

    public CookieLocaleResolver(){

    }

    public Locale resolveLocale(HttpServletRequest request, HttpServletResponse response, SessionManager sessionManager) {

        String localeName = null;
        Locale locale = null;

        //get the user refrence locale for the request.
        EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Get user's locale settings via cookie...");

        //if user has set one explitly,respect it.
        localeName = request.getParameter("locale");
        // An empty parameter counts as absent and falls through to the cookie lookup.
        if(localeName != null && localeName.length() > 0){
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "User has chose refence locale as ["+localeName+"].");
            //format: xx_CC
            int idx = localeName.indexOf('_');
            if(idx != -1){
                String language = localeName.substring(0, idx);
                String country = localeName.substring(idx + 1);

                // For "zh_CN" this gives language zh and country CN. Everything after the first
                // underscore, including any further underscores, becomes the country.
                locale = new Locale(language,country);
            }
            else{
                locale = new Locale(localeName);
            }

            //set the explict locale into cookie.
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,"set Use's refence locale ["+localeName+"] to cookie.");

            //set the locale data to seesion
            Session session = sessionManager.getSession(request,response,true);
            if(session != null){
                session.setAttribute(EMPConstance.ATTR_LOCALE,locale);
            }

            //set the locale to cookie
            setLocale(request,response,locale);

            return locale;
        }

        //try to get the user reference Locale from cookie
        Cookie[] cookies = request.getCookies();
        if(cookies != null){
            // Stops at the first cookie named locale.
            for(int i=0;i < cookies.length;i++){
                if("locale".equals(cookies[i].getName())){
                    localeName = cookies[i].getValue();
                    break;
                }
            }
        }
        // The session is consulted only when no cookie was found, so a cookie wins over the locale
        // stored in the session.
        if(localeName == null && sessionManager != null){
            Session session = sessionManager.getSession(request,response,false);
            if(session != null){
                Locale l = (Locale)session.getAttribute(EMPConstance.ATTR_LOCALE);
                if(l != null)
                    return l;
            }
        }

        if(localeName == null){
        	try {
				String acceptLanguage = request.getHeader("accept-language");
				// For "zh-cn,zh;q=0.5" the dash is at 2 and the comma at 5, giving "zh" and "cn"
				// and the name "zh_CN". A header without a dash, or a missing header, throws
				// inside the try, which leaves localeName null.
				int idx = acceptLanguage.indexOf('-');
				int idx2 = acceptLanguage.indexOf(",");
				String pre = acceptLanguage.substring(0, idx);
				String suf;
				if(idx2 == -1)
					suf = acceptLanguage.substring(idx+1);
				else
					suf = acceptLanguage.substring(idx+1, idx2);
				localeName = pre.toLowerCase() + "_" + suf.toUpperCase();
			} catch (Exception e) {

			}
        }
        if(localeName == null){
            return Locale.getDefault();
        }

        //set the locale
        //format: xx_CC
        int idx = localeName.indexOf('_');
        if(idx != -1){
            String language = localeName.substring(0, idx);
            String country = localeName.substring(idx + 1);

            locale = new Locale(language,country);
        }
        else{
            locale = new Locale(localeName);
        }
        EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,"get Use's refence locale as ["+localeName+"].");

        return locale;
    }

    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        // The request attribute marks that a cookie was already added during this request, so
        // repeated calls add only one.
        if(request.getAttribute("_localeCookie") != null)
            return;

        // Locale.toString gives the language_COUNTRY text that resolveLocale splits back apart,
        // and the maximum age keeps the cookie for a very long time.
        Cookie cookie = new Cookie("locale",locale.toString());
        cookie.setMaxAge(Integer.MAX_VALUE);
        response.addCookie(cookie);

        //set the flag into request tell the other ressolver we have set the user refrence locale.
        request.setAttribute("_localeCookie", cookie);
    }
}
