package com.galrivio.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDAP directory the web services sign users in against with auth.provider=ldap (an OpenLDAP
 * server or Active Directory), served by UnboundID's in-memory directory server on 127.0.0.1.
 * Base {@code dc=example,dc=com}; users below {@code ou=people,dc=example,dc=com} with uid,
 * cn, sn, givenName, mail, userPrincipalName ({@code <uid>@example.com}), sAMAccountName and
 * userPassword. Like Active Directory it also accepts a bind as {@code <uid>@example.com}.
 * Seeded users (password = name + "-pw"): ldapadmin, alice, bob.
 * Run: {@code java -cp <stubs classpath> com.galrivio.stubs.ldap.LdapServerStandIn [port]} (default 10389).
 */
public final class LdapServerStandIn {

	private static final Logger LOG = LoggerFactory.getLogger(LdapServerStandIn.class);

	public static final String BASE_DN = "dc=example,dc=com";
	public static final String PEOPLE_DN = "ou=people," + BASE_DN;

	private LdapServerStandIn() {
	}

	/**
	 * Starts the directory on 127.0.0.1 (port 0 picks a free port; read it with
	 * {@code getListenPort()}).
	 */
	public static InMemoryDirectoryServer start(int port) throws LDAPException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), port, null));
		// Active Directory's object class "user" is not in the standard schema.
		config.setSchema(null);
		UpnBindInterceptor interceptor = new UpnBindInterceptor();
		config.addInMemoryOperationInterceptor(interceptor);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		interceptor.server = server;
		server.add("dn: " + BASE_DN, "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: " + PEOPLE_DN, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		for (String user : new String[] { "ldapadmin", "alice", "bob" }) {
			addUser(server, user, user + "-pw");
		}
		server.startListening();
		LOG.info("LDAP server stand-in on 127.0.0.1:{}, base {}", server.getListenPort(), BASE_DN);
		return server;
	}

	/**
	 * Adds a user below ou=people.
	 */
	public static void addUser(InMemoryDirectoryServer server, String uid, String password) throws LDAPException, LDIFException {
		server.add("dn: uid=" + uid + "," + PEOPLE_DN, "objectClass: top", "objectClass: person",
				"objectClass: organizationalPerson", "objectClass: inetOrgPerson", "objectClass: user", "uid: " + uid,
				"cn: " + uid, "sn: " + uid, "givenName: " + uid, "mail: " + uid + "@example.com",
				"userPrincipalName: " + uid + "@example.com", "sAMAccountName: " + uid, "userPassword: " + password);
	}

	/**
	 * Turns a bind as {@code name@domain} into a bind as the entry with that userPrincipalName.
	 */
	private static final class UpnBindInterceptor extends InMemoryOperationInterceptor {

		private InMemoryDirectoryServer server;

		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
			SimpleBindRequest bind = request.getRequest();
			if (bind.getBindDN().contains("@") && !bind.getBindDN().contains("=")) {
				SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
						Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
				if (entry != null) {
					request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
				}
			}
		}
	}

	public static void main(String[] args) throws LDAPException, LDIFException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
	}
}
