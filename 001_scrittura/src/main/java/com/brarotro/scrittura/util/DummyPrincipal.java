/*
 * Holds a name given at construction and returns it as the principal name.
 */
package com.brarotro.scrittura.util;

import java.security.Principal;

public class DummyPrincipal implements Principal {
  private String name;

  public DummyPrincipal(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
