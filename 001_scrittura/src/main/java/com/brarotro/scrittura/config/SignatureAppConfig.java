/*
 * Keeps one shared object of signature application settings. These cover admin credentials, server
 * name, port, protocol and base URL, the initial context factory, image width, height and
 * resolution, font colour, a name mapping, and kernel size and sigma. Most setters store their
 * string exactly as given. setServerPort, setKernelSize and setKernelSigma parse their argument
 * and fall back to a fixed default when parsing throws. Getters return whatever was last stored,
 * so a value read before its setter runs is null, or zero for the numeric fields.
 */
package com.brarotro.scrittura.config;

import java.util.HashMap;

public final class SignatureAppConfig
{
    /**
     * The object is built on the first call and the same one is returned afterwards, so a value
     * set through any caller is seen by all of them.
     */
    public static SignatureAppConfig getInstance()
    {
        if (_inst == null)
            _inst = new SignatureAppConfig();
        return _inst;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private SignatureAppConfig()
    {
    }

    public String getSignerAdminUser()
    {
        return signerAdminUser;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes the configuration.
     */
    public HashMap getNameMapping()
    {
        return nameMapping;
    }

    public String getSignerAdminPassword()
    {
        return signerAdminPassword;
    }

    public String getInterpolation()
    {
        return interpolation;
    }

    public String getAddDate()
    {
        return addDate;
    }

    public String getDebug()
    {
        return debug;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getInitialContextFactory()
    {
        return initialContextFactory;
    }

    public String getServerName()
    {
        return serverName;
    }

    /**
     * Stays 0 until setServerPort has run.
     */
    public int getServerPort()
    {
        return serverPort;
    }

    public String getServerBaseUrl()
    {
        return serverBaseUrl;
    }

    public String getFontColour()
    {
        return fontColour;
    }

    public String getHeight()
    {
        return height;
    }

    public String getWidth()
    {
        return width;
    }

    public String getResolutionX()
    {
        return resX;
    }

    public String getResolutionY()
    {
        return resY;
    }

    public int getKernelSize()
    {
        return kernelSize;
    }

    public float getKernelSigma()
    {
        return kernelSigma;
    }

    public void setSignerAdminUser(String user)
    {
        signerAdminUser = user;
    }

    public void setSignerAdminPassword(String password)
    {
        signerAdminPassword = password;
    }

    public void setInterpolation(String interpolation)
    {
        this.interpolation = interpolation;
    }

    public void setAddDate(String addDate)
    {
        this.addDate = addDate;
    }

    public void setDebug(String debug)
    {
        this.debug = debug;
    }

    public void setApplicationName(String appName)
    {
        applicationName = appName;
    }

    public void setProtocol(String p)
    {
        protocol = p;
    }

    public void setInitialContextFactory(String icf)
    {
        initialContextFactory = icf;
    }

    public void setServerName(String name)
    {
        serverName = name;
    }

    public void setServerBaseUrl(String url)
    {
        serverBaseUrl = url;
    }

    /**
     * "8080" gives 8080. "abc", "" or null all make parseInt throw, so the port becomes 7001 and a
     * console line is printed.
     */
    public void setServerPort(String port)
    {
        try
        {
            serverPort = Integer.parseInt(port);
        }
        catch (Exception e)
        {
            serverPort = 7001;
            // Printed only on the fallback path, never after a successful parse.
            System.out.println("in sig app config serverport = " + serverPort);
        }
    }

    public void setFontColour(String colour)
    {
        fontColour = colour;
    }

    public void setWidth(String w)
    {
        width = w;
    }

    public void setHeight(String h)
    {
        height = h;
    }

    public void setResolutionX(String v)
    {
        resX = v;
    }

    public void setResolutionY(String v)
    {
        resY = v;
    }

    /**
     * Stores the caller's map reference, so later edits to that map show through getNameMapping.
     */
    public void setNameMapping(HashMap h)
    {
        nameMapping = h;
    }

    /**
     * "6" gives 6. "6.5" or null fails parseInt, so the size becomes 4.
     */
    public void setKernelSize(String size)
    {
        int s;
        try
        {
            s = Integer.parseInt(size);
        }
        catch (Exception exc)
        {
            s = 4;
        }
        kernelSize = s;
    }

    /**
     * "2" gives 2.0. "x" throws NumberFormatException and null throws NullPointerException; the
     * broad catch handles both, giving 1.2.
     */
    public void setKernelSigma(String sigma)
    {
        float s;
        try
        {
            s = Float.parseFloat(sigma);
        }
        catch (Exception exc)
        {
            s = 1.2F;
        }
        kernelSigma = s;
    }
    private String signerAdminUser;
    private String signerAdminPassword;
    private String interpolation;
    private String addDate;
    private String debug;
    private String applicationName;
    private String protocol;
    private String initialContextFactory;
    /**
     * Null until the first getInstance call.
     */
    private static SignatureAppConfig _inst;
    private String serverName;
    private int serverPort;
    private String serverBaseUrl;
    private String fontColour;
    private String width;
    private String height;
    private String resX;
    private String resY;
    private HashMap nameMapping;
    /**
     * Both kernel values stay 0 until their setters run.
     */
    private int kernelSize;
    private float kernelSigma;
}
