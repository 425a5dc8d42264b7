/*
 * Part of the stand-in for the database server (the real server cannot be had): the server
 * functions for the administration of users, groups, permissions, sessions, transactions, locks and server information.
 */
package com.drabenix.standin;

/**
 * Server functions for the administration of users, groups, permissions, sessions, transactions, locks and server information.
 * <p>
 * Users are kept in the admin database as users/LOGIN.xml (tig:user-descriptor: tig:login,
 * tig:personal-information/tig:name, tig:description, tig:password (hashed), tig:locked-by-administrator,
 * tig:default-database, tig:group-membership/tig:group), the records the server's log-on checks;
 * groups as groups/NAME.xml (tig:group-descriptor: tig:name, tig:description). Grants are the
 * tig:permissions/tig:grant[@permissionName]/tig:group lists of a database, collection or stored
 * procedure descriptor.
 * Sessions, transactions and locks are the engine's own records (tig:list-sessions, tig:list-locks).
 */
final class AdminUsers
{
	/** Function declarations of the 'root' module (prefix root) for this area. */
	static final String ROOT_FUNCTIONS = """
(: ----- users, groups, permissions (AdminUsers) ----- :)

(:~ True for a usable name of a user, group, data source, path alias, word list, Java function
 : descriptor or stored procedure: as for a database (not empty, no slash, backslash or control
 : character, not . or ..). :)
declare %private function root:valid-name($name as xs:string?) as xs:boolean {
  exists($name) and j:validName($name)
};

declare function root:user($login as xs:string?) as element(tig:user-descriptor)? {
  db:get($tig:ADMIN, "users/")/tig:user-descriptor[tig:login = $login]
};

declare function root:group($name as xs:string?) as element(tig:group-descriptor)? {
  db:get($tig:ADMIN, "groups/")/tig:group-descriptor[tig:name = $name]
};

declare %private function root:check-user($login as xs:string?) as empty-sequence() {
  if (exists(root:user($login))) then ()
  else tig:fail("server-user-00003", "User not found: " || $login)
};

declare %private function root:check-groups($groups as xs:string*) as empty-sequence() {
  for $g in $groups[empty(root:group(.))]
  return tig:fail("server-group-00001", "Group not found: " || $g)
};

declare %private function root:password($password as xs:string?) as element(tig:password) {
  if (string($password) = "") then <tig:password/> else tig:hash-password($password)
};

(:~ Stores the user's record after its change. :)
declare %private %updating function root:put-user($user as element(tig:user-descriptor)) {
  db:put(tig:for-update($tig:ADMIN), document { $user }, "users/" || $user/tig:login || ".xml")
};

declare %updating function root:create-user($login as xs:string, $name as xs:string?, $password as xs:string?,
    $locked as xs:boolean?, $database as xs:string?, $groups as xs:string*) {
  if (not(root:valid-name($login))) then tig:fail("server-user-00001", "Invalid user name: " || $login)
  else if (exists(root:user($login))) then tig:fail("server-user-00002", "User already exists: " || $login)
  else (
    root:check-groups($groups),
    root:put-user(<tig:user-descriptor>
      <tig:login>{$login}</tig:login>
      <tig:personal-information><tig:name>{$name}</tig:name></tig:personal-information>
      <tig:description/>
      {root:password($password)}
      <tig:locked-by-administrator>{boolean($locked)}</tig:locked-by-administrator>
      <tig:default-database>{$database}</tig:default-database>
      <tig:group-membership>{distinct-values($groups) ! <tig:group>{.}</tig:group>}</tig:group-membership>
    </tig:user-descriptor>)
  )
};

(:~ Changes a user's name, lock and default database; an empty password keeps the password. :)
declare %updating function root:alter-user($login as xs:string, $name as xs:string?, $password as xs:string?,
    $locked as xs:boolean?, $database as xs:string?) {
  root:check-user($login),
  for $u in root:user($login)
  return root:put-user(copy $c := $u modify (
    replace value of node $c/tig:personal-information/tig:name with string($name),
    if (string($password) != "") then replace node $c/tig:password with root:password($password) else (),
    replace value of node $c/tig:locked-by-administrator with boolean($locked),
    replace value of node $c/tig:default-database with string($database)
  ) return $c)
};

declare %updating function root:drop-user($login as xs:string) {
  root:check-user($login),
  for $u in root:user($login)
  return db:delete(tig:for-update($tig:ADMIN), db:path($u))
};

(:~ The user's record as the client reads it (no namespace, no login, the password hidden). :)
declare function root:read-user($login as xs:string?) as element(user-descriptor)? {
  for $u in root:user($login)
  return <user-descriptor>
    <description>{string($u/tig:description)}</description>
    <locked-by-administrator>{string(boolean($u/tig:locked-by-administrator = "true"))}</locked-by-administrator>
    <personal-information><name>{string($u/tig:personal-information/tig:name)}</name></personal-information>
    <password/>
    <default-database>{string($u/tig:default-database)}</default-database>
    <group-membership>{$u/tig:group-membership/tig:group ! <group>{string(.)}</group>}</group-membership>
  </user-descriptor>
};

declare %updating function root:add-groups-to-user($login as xs:string, $groups as xs:string*) {
  root:check-user($login),
  root:check-groups($groups),
  for $u in root:user($login)
  let $new := distinct-values($groups)[not(. = $u/tig:group-membership/tig:group)]
  where exists($new)
  return root:put-user(copy $c := $u modify (
    if (empty($c/tig:group-membership)) then insert node <tig:group-membership/> into $c else (),
    for $g in $new return insert node <tig:group>{$g}</tig:group> into $c/tig:group-membership
  ) return $c)
};

declare %updating function root:remove-groups-from-user($login as xs:string, $groups as xs:string*) {
  root:check-user($login),
  for $u in root:user($login)
  where $u/tig:group-membership/tig:group = $groups
  return root:put-user(copy $c := $u modify delete nodes $c/tig:group-membership/tig:group[. = $groups]
    return $c)
};

declare %updating function root:create-group($name as xs:string, $description as xs:string?) {
  if (not(root:valid-name($name))) then tig:fail("server-group-00003", "Invalid group name: " || $name)
  else if (exists(root:group($name))) then tig:fail("server-group-00002", "Group already exists: " || $name)
  else db:put(tig:for-update($tig:ADMIN), document {
    <tig:group-descriptor><tig:name>{$name}</tig:name><tig:description>{$description}</tig:description></tig:group-descriptor>
  }, "groups/" || $name || ".xml")
};

declare %updating function root:alter-group($name as xs:string, $description as xs:string?) {
  let $g := root:group($name)
  return
    if (empty($g)) then tig:fail("server-group-00001", "Group not found: " || $name)
    else db:put(tig:for-update($tig:ADMIN), document {
      copy $c := $g modify replace value of node $c/tig:description with string($description) return $c
    }, db:path($g))
};

(:~ Drops a group (not administrators or everyone): it leaves its users' memberships and grants. :)
declare %updating function root:drop-group($name as xs:string) {
  let $g := root:group($name)
  return
    if (empty($g)) then tig:fail("server-group-00001", "Group not found: " || $name)
    else if ($name = ("administrators", "everyone")) then tig:fail("server-group-00004", "The group " || $name || " cannot be dropped.")
    else
      let $a := tig:for-update($tig:ADMIN)
      return (
        db:delete($a, db:path($g)),
        for $u in db:get($a, "users/")/tig:user-descriptor[tig:group-membership/tig:group = $name]
        return delete nodes $u/tig:group-membership/tig:group[. = $name],
        for $d in (db:get($a, "databases/"), db:get($a, "collections/"))
        return delete nodes $d/*/tig:permissions/tig:grant/tig:group[. = $name]
      )
};

declare function root:read-group($name as xs:string?) as element(group-descriptor)? {
  for $g in root:group($name)
  return <group-descriptor><description>{string($g/tig:description)}</description></group-descriptor>
};

(:~ The descriptor document holding the grants of a database (tig:///db), collection
 : (tig:///db/coll) or stored procedure (xquery://procedures/NAME). :)
declare function root:securable($uri as xs:string) as document-node()? {
  let $p := tokenize(replace($uri, "^tig://[^/]*/", ""), "/")[. != ""]
  return
    if (starts-with($uri, "xquery://procedures/"))
    then db:get($tig:ADMIN, "procedures/")[*/@name = substring-after($uri, "xquery://procedures/")]
    else if (not(starts-with($uri, "tig://"))) then ()
    else if (count($p) = 1) then tig:database-descriptor($p)
    else if (count($p) = 2) then tig:collection-descriptor($p[1], $p[2])
    else ()
};

(:~ Grants a group exactly the permissions named (of those the securable knows); the others are
 : taken from it. :)
declare %updating function root:update-permissions-by-group($uri as xs:string, $group as xs:string,
    $permissions as xs:string*) {
  let $d := root:securable($uri)
  return
    if (empty($d)) then tig:fail("server-security-00001", "No database, collection or procedure: " || $uri)
    else if (empty(root:group($group))) then tig:fail("server-group-00001", "Group not found: " || $group)
    else
      let $unknown := $permissions[not(. = $d/*/tig:permissions/tig:grant/@permissionName)]
      return
        if (exists($unknown)) then tig:fail("server-security-00002", "Unknown permission for " || $uri || ": " || string-join($unknown, ", "))
        else db:put(tig:for-update($tig:ADMIN), document {
          copy $c := $d/* modify (
            for $g in $c/tig:permissions/tig:grant
            return
              if ($g/@permissionName = $permissions) then
                (if ($g/tig:group = $group) then () else insert node <tig:group>{$group}</tig:group> into $g)
              else delete nodes $g/tig:group[. = $group]
          ) return $c
        }, db:path($d))
};

(: ----- sessions, transactions, locks (AdminUsers) ----- :)

(:~ A transaction of the server's records as the client reads it. :)
declare function root:transaction-descriptor($t as element(tig:transaction)) as element(transaction-descriptor) {
  <transaction-descriptor xid="{$t/@id}" user="{$t/@user}" status="{$t/@status}" start-time="{$t/@start-time}"
    duration="{$t/@duration}" session-id="{$t/@session-id}"/>
};

(:~ The document locks as the client reads them: lock/@user-id, document-uri/@time-stamp with
 : text /db/DATABASE/COLLECTION/DOCUMENT. :)
declare function root:list-locks() as element(locks) {
  <locks>{
    for $l in tig:list-locks()/tig:lock
    return <lock user-id="{$l/@user}"><document-uri time-stamp="{$l/@time}">{
      "/db/" || replace($l/@uri, "^tig://[^/]*/", "")
    }</document-uri></lock>
  }</locks>
};
""";

	private AdminUsers()
	{
	}
}
