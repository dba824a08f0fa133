// Stand-in for Google+ on Play services (not rebuilt): the connected client's account as the
// current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
  public static final Api API = new Api();
  public static final Scope SCOPE_PLUS_LOGIN = new Scope();
  public static final People PeopleApi = new People();
  public static final Account AccountApi = new Account();

  private Plus() {
  }

  public static final class Person {
    private final String id;

    Person(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }

  public static final class People {
    private People() {
    }

    /** Null while the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
      return client.isConnected() ? new Person(client.getAccountId()) : null;
    }
  }

  public static final class Account {
    private Account() {
    }

    public String getAccountName(GoogleApiClient client) {
      client.checkConnected();
      return client.getAccountName();
    }
  }
}
