/*
 * Part of the stand-in for the database server (the real server cannot be had): the server
 * functions in namespace tig, as an XQuery library module every query imports.
 */
package com.drabenix.standin;

/**
 * The tig library module. Every query is run with it imported under the prefix tig (see
 * QueryRewriter), so tig:... functions and element names need no declaration.
 * <p>
 * Storage: each tig database is a BaseX database (Engine.storeName: "tig-" + the escaped name); a
 * collection is the top folder of that database, a document the resource "collection/document".
 * The catalog lives in the tig database "admin" (BaseX database tig-admin):
 * <ul>
 * <li>databases/NAME.xml: tig:database-descriptor</li>
 * <li>collections/DB{$}COLL.xml: tig:collection-descriptor (@parent-database)</li>
 * <li>users/LOGIN.xml: tig:user-descriptor, groups/NAME.xml: tig:group-descriptor</li>
 * <li>server/info.xml: tig:server-info (@database-version, @created)</li>
 * </ul>
 * Other admin state can be kept in further folders of the admin database (tig:///admin/...).
 */
final class TigModule
{
	/** Namespace URI bound to the predeclared prefix tig. */
	static final String NAMESPACE = "http://drabenix.com/namespaces/tig";

	private TigModule()
	{
	}

	/** The module text. */
	static final String SOURCE = """
module namespace tig = "%NS%";
import module namespace j = "java:com.drabenix.standin.TigFunctions";

declare variable $tig:ADMIN as xs:string := "tig-admin";

(: ----- errors ----- :)

declare function tig:fail($code as xs:string, $message as xs:string) as empty-sequence() {
  fn:error(fn:QName("%NS%", "tig:" || $code), $message)
};

(:~ Fails with a problem: its error code, then its message. :)
declare function tig:fail($problem as xs:string+) as empty-sequence() {
  tig:fail($problem[1], $problem[2])
};

(: ----- catalog ----- :)

(:~ The BaseX database name, after the checks and the transaction copy a change of that stored
 : database needs; for the server's updating functions: db:put(tig:for-update($tig:ADMIN), ...). :)
declare function tig:for-update($store as xs:string) as xs:string {
  j:forUpdate($store, ())
};


declare function tig:database-descriptor($database as xs:string) as document-node()? {
  if (j:validName($database)) then db:get($tig:ADMIN, "databases/" || $database || ".xml") else ()
};

declare function tig:collection-descriptor($database as xs:string, $collection as xs:string) as document-node()? {
  if (j:validName($database) and j:validName($collection))
  then db:get($tig:ADMIN, "collections/" || $database || "{$}" || $collection || ".xml")
  else ()
};

(:~ Empty when the database exists, else the error code and message. :)
declare function tig:database-problem($database as xs:string) as xs:string* {
  if (exists(tig:database-descriptor($database))) then ()
  else ("server-database-00001", "Database not found: " || $database)
};

(:~ Empty when the collection exists (any folder of the admin database does), else the error code
 : and message. :)
declare function tig:collection-problem($database as xs:string, $collection as xs:string) as xs:string* {
  let $d := tig:database-problem($database)
  return
    if (exists($d)) then $d
    else if ($database = "admin" or exists(tig:collection-descriptor($database, $collection))) then ()
    else ("server-collection-00001", "Collection not found: tig:///" || $database || "/" || $collection)
};

declare function tig:list-databases() as document-node()* {
  db:get($tig:ADMIN, "databases/")
};

declare function tig:list-collections() as document-node()* {
  db:get($tig:ADMIN, "collections/")
};

declare function tig:list-collections($database as xs:string) as document-node()* {
  tig:list-collections()[tig:collection-descriptor/@parent-database = $database]
};

declare function tig:list-users() as document-node()* {
  for $u in db:get($tig:ADMIN, "users/")
  return copy $c := $u modify delete node $c//tig:password return $c
};

declare function tig:list-groups() as document-node()* {
  db:get($tig:ADMIN, "groups/")
};

declare function tig:default-permissions($names as xs:string*) as element(tig:permissions) {
  <tig:permissions>{
    for $p in $names
    return <tig:grant permissionName="{$p}"><tig:group>administrators</tig:group><tig:group>everyone</tig:group></tig:grant>
  }</tig:permissions>
};

declare %private function tig:content-of($items as item()*) as item()* {
  for $i in $items
  return if ($i instance of document-node()) then $i/node() else $i
};

(: ----- documents ----- :)

(:~ The n-th input stream ($n in a query): a document node if it is XML, else its text, else
 : its bytes (xs:base64Binary). :)
declare function tig:input($n as xs:integer) as item() {
  j:input($n)
};

(:~ The n-th input stream as xs:base64Binary. :)
declare function tig:input-binary($n as xs:integer) as xs:base64Binary {
  j:inputBinary($n)
};

declare function tig:doc($uri as xs:string?) as document-node()? {
  if (empty($uri)) then () else
  let $n := j:inputNumber($uri)
  return if ($n > 0) then (
    let $i := j:input($n)
    return if ($i instance of document-node()) then $i
    else tig:fail("server-query-00003", "Input document " || $n || " is not well-formed XML.")
  ) else
  let $p := j:parse($uri)
  return
    if (empty($p)) then fn:doc($uri)
    else if (count($p) != 3) then tig:fail("server-document-00001", "Not a document URI: " || $uri)
    else
      let $s := j:access(j:store($p[1]))
      let $path := $p[2] || "/" || $p[3]
      return
        if (db:exists($s, $path)) then
          let $d := db:get($s, $path)
          return if (exists($d)) then $d
          else tig:fail("server-document-00004", "Not an XML document: " || $uri)
        else tig:fail("server-document-00002", "Document not found: " || $uri)
};

declare function tig:collection($uri as xs:string?) as item()* {
  if (empty($uri)) then fn:collection() else
  let $p := j:parse($uri)
  return
    if (empty($p)) then fn:collection($uri)
    else if (count($p) = 1) then
      let $e := tig:database-problem($p[1])
      let $s := j:access(j:store($p[1]))
      return
        if (exists($e)) then tig:fail($e)
        else if (db:exists($s)) then db:get($s) else ()
    else if (count($p) = 2) then
      let $e := tig:collection-problem($p[1], $p[2])
      let $s := j:access(j:store($p[1]))
      return
        if (exists($e)) then tig:fail($e)
        else if (db:exists($s)) then db:get($s, $p[2] || "/") else ()
    else tig:doc($uri)
};

declare function tig:document-uri($node as node()?) as xs:anyURI? {
  if (empty($node)) then () else
  let $u := j:documentUri($node)
  return if (exists($u)) then xs:anyURI($u) else fn:document-uri($node)
};

declare function tig:document-exists($uri as xs:string?) as xs:boolean {
  if (empty($uri)) then false() else
  let $n := j:inputNumber($uri)
  return if ($n > 0) then $n <= j:inputCount() else
  let $p := j:parse($uri)
  return
    if (empty($p)) then fn:doc-available($uri)
    else count($p) = 3 and db:exists(j:store($p[1]), $p[2] || "/" || $p[3])
};

declare function tig:last-update-time($node as node()?) as xs:dateTime? {
  if (empty($node)) then () else
  let $t := j:updateTime($node)
  return if (exists($t)) then xs:dateTime($t) else ()
};

declare %private %updating function tig:put($store as xs:string, $path as xs:string, $content as item()?, $uri as xs:string) {
  let $s := j:forUpdate($store, $uri)
  return typeswitch ($content)
    case empty-sequence() return tig:fail("server-document-00005", "No content for " || $uri)
    case xs:base64Binary return db:put-binary($s, $content, $path)
    case xs:hexBinary return db:put-binary($s, $content, $path)
    case document-node() return db:put($s, $content, $path)
    case node() return db:put($s, document { $content }, $path)
    default return db:put($s, parse-xml(string($content)), $path)
};

(:~ Stores a new document. A collection URI gets a generated document name; the new document's
 : URI is then the query's result. :)
declare %updating function tig:insert-document($uri as xs:string, $content as item()?) {
  let $p := j:parse($uri)
  return
    if (count($p) lt 2) then tig:fail("server-document-00001", "Not a document or collection URI: " || $uri)
    else if (exists(tig:collection-problem($p[1], $p[2]))) then tig:fail(tig:collection-problem($p[1], $p[2]))
    else
      let $s := j:store($p[1])
      let $name := if (count($p) = 3) then $p[3] else j:newName()
      let $path := $p[2] || "/" || $name
      let $doc := "tig:///" || $p[1] || "/" || $p[2] || "/" || $name
      return
        if (db:exists($s, $path)) then tig:fail("server-document-00003", "Document already exists: " || $doc)
        else (
          tig:put($s, $path, $content, $doc),
          if (count($p) = 2) then update:output($doc) else ()
        )
};

declare %updating function tig:replace-document($uri as xs:string, $content as item()?) {
  let $p := j:parse($uri)
  return
    if (count($p) != 3) then tig:fail("server-document-00001", "Not a document URI: " || $uri)
    else if (exists(tig:collection-problem($p[1], $p[2]))) then tig:fail(tig:collection-problem($p[1], $p[2]))
    else
      let $s := j:store($p[1])
      let $path := $p[2] || "/" || $p[3]
      return
        if (db:exists($s, $path)) then tig:put($s, $path, $content, "tig:///" || $p[1] || "/" || $p[2] || "/" || $p[3])
        else tig:fail("server-document-00002", "Document not found: " || $uri)
};

declare %updating function tig:delete-document($uri as xs:string) {
  let $p := j:parse($uri)
  return
    if (count($p) != 3) then tig:fail("server-document-00001", "Not a document URI: " || $uri)
    else
      let $s := j:store($p[1])
      let $path := $p[2] || "/" || $p[3]
      return
        if (db:exists($s, $path)) then db:delete(j:forUpdate($s, ()), $path)
        else tig:fail("server-document-00002", "Document not found: " || $uri)
};

(: ----- databases and collections ----- :)

declare %updating function tig:create-database($name as xs:string, $description as xs:string?) {
  if (not(j:validName($name))) then tig:fail("server-database-00003", "Invalid database name: " || $name)
  else if (exists(tig:database-descriptor($name))) then tig:fail("server-database-00002", "Database already exists: " || $name)
  else (
    db:create(j:forUpdate(j:store($name), ())),
    db:put(j:forUpdate($tig:ADMIN, ()), document {
      <tig:database-descriptor created="{current-dateTime()}" owner="{j:currentUser()}">
        <tig:name>{$name}</tig:name>
        <tig:description>{$description}</tig:description>
        {tig:default-permissions(("Read_Database", "Update_Database", "Delete_Database", "Create_Collection"))}
      </tig:database-descriptor>
    }, "databases/" || $name || ".xml")
  )
};

declare %updating function tig:drop-database($name as xs:string) {
  if (exists(tig:database-problem($name))) then tig:fail(tig:database-problem($name))
  else if ($name = "admin") then tig:fail("server-database-00004", "The admin database cannot be dropped.")
  else
    let $a := j:forUpdate($tig:ADMIN, ())
    let $s := j:store($name)
    return (
      db:delete($a, "databases/" || $name || ".xml"),
      for $c in tig:list-collections($name) return db:delete($a, db:path($c)),
      if (db:exists($s)) then db:drop(j:forUpdate($s, ())) else ()
    )
};

declare %updating function tig:create-collection($datasource as xs:string?, $name as xs:string,
    $parent as xs:string, $description as item()*, $configuration as item()*) {
  if (exists(tig:database-problem($parent))) then tig:fail(tig:database-problem($parent))
  else if (not(j:validName($name))) then tig:fail("server-collection-00003", "Invalid collection name: " || $name)
  else if (exists(tig:collection-descriptor($parent, $name)))
  then tig:fail("server-collection-00002", "Collection already exists: tig:///" || $parent || "/" || $name)
  else db:put(j:forUpdate($tig:ADMIN, ()), document {
    <tig:collection-descriptor parent-database="{$parent}" created="{current-dateTime()}" owner="{j:currentUser()}">
      <tig:name>{$name}</tig:name>
      <tig:description>{string-join(tig:content-of($description) ! string(.), " ")}</tig:description>
      <tig:datasource name="{($datasource[. != ""], "root")[1]}"/>
      <tig:configuration>{tig:content-of($configuration)}</tig:configuration>
      {tig:default-permissions(("Read_Document", "Create_Document", "Update_Document", "Delete_Document"))}
    </tig:collection-descriptor>
  }, "collections/" || $parent || "{$}" || $name || ".xml")
};

(:~ Changes a collection: new name (empty or the same name: kept), description and configuration
 : (empty: kept). Returns true. :)
declare %updating function tig:alter-collection($uri as xs:string, $new-name as xs:string?,
    $description as item()*, $configuration as item()*) {
  let $p := j:parse($uri)
  return
    if (count($p) != 2) then tig:fail("server-collection-00004", "Not a collection URI: " || $uri)
    else if (exists(tig:collection-problem($p[1], $p[2]))) then tig:fail(tig:collection-problem($p[1], $p[2]))
    else
      let $old := tig:collection-descriptor($p[1], $p[2])
      let $rename := $new-name[. != "" and . != $p[2]]
      return
        if (exists($rename) and not(j:validName($rename)))
        then tig:fail("server-collection-00003", "Invalid collection name: " || $rename)
        else if (exists($rename) and exists(tig:collection-descriptor($p[1], $rename)))
        then tig:fail("server-collection-00002", "Collection already exists: tig:///" || $p[1] || "/" || $rename)
        else
          let $a := j:forUpdate($tig:ADMIN, ())
          let $new := copy $c := $old modify (
            if (exists($rename)) then replace value of node $c/*/tig:name with $rename else (),
            if (exists($description)) then replace value of node $c/*/tig:description
              with string-join(tig:content-of($description) ! string(.), " ") else (),
            if (exists($configuration)) then replace node $c/*/tig:configuration
              with <tig:configuration>{tig:content-of($configuration)}</tig:configuration> else ()
          ) return $c
          let $s := j:store($p[1])
          return (
            update:output(true()),
            if (exists($rename)) then (
              db:delete($a, db:path($old)),
              db:put($a, $new, "collections/" || $p[1] || "{$}" || $rename || ".xml"),
              if (db:exists($s) and exists(db:list($s, $p[2] || "/")))
              then db:rename(j:forUpdate($s, ()), $p[2], $rename) else ()
            )
            else db:put($a, $new, db:path($old))
          )
};

declare %updating function tig:drop-collection($uri as xs:string) {
  let $p := j:parse($uri)
  return
    if (count($p) != 2) then tig:fail("server-collection-00004", "Not a collection URI: " || $uri)
    else if (exists(tig:collection-problem($p[1], $p[2]))) then tig:fail(tig:collection-problem($p[1], $p[2]))
    else
      let $s := j:store($p[1])
      return (
        db:delete(j:forUpdate($tig:ADMIN, ()), db:path(tig:collection-descriptor($p[1], $p[2]))),
        if (db:exists($s) and exists(db:list($s, $p[2] || "/"))) then db:delete(j:forUpdate($s, ()), $p[2] || "/") else ()
      )
};

(: ----- users ----- :)

declare function tig:hash-password($password as xs:string) as element(tig:password) {
  j:hashPassword($password)
};

(: ----- sessions and server ----- :)

declare function tig:kill-session($id as xs:string) as xs:boolean {
  j:killSession($id)
};

declare function tig:current-session() as xs:string? {
  j:currentSession()
};

declare function tig:current-user() as xs:string? {
  j:currentUser()
};

declare function tig:list-sessions() as element(tig:sessions) {
  j:sessions()
};

declare function tig:abort-request($id as xs:string) as xs:boolean {
  j:abortRequest($id)
};

declare function tig:terminate-transaction($id as xs:string) as xs:boolean {
  j:terminateTransaction($id)
};

(:~ Locks a stored document for the calling session until it unlocks it or ends; other sessions
 : cannot then change it. An error if another session holds it locked. :)
declare function tig:lock-document($uri as xs:string) as xs:boolean {
  if (count(j:parse($uri)) = 3 and tig:document-exists($uri)) then j:lockDocument($uri)
  else tig:fail("server-document-00002", "Document not found: " || $uri)
};

(:~ Releases the calling session's lock of a document; false if it was not locked. :)
declare function tig:unlock-document($uri as xs:string) as xs:boolean {
  j:unlockDocument($uri)
};

(:~ The document locks: tig:lock with @uri, @user, @session and @time. :)
declare function tig:list-locks() as element(tig:locks) {
  j:locks()
};

(:~ The audit or trace log: all entries, or those from a date on. :)
declare function tig:read-log($name as xs:string, $from as xs:date?) as element(tig:log) {
  j:readLog($name, if (exists($from)) then string($from) else ())
};

declare function tig:clear-log($name as xs:string) as xs:boolean {
  (j:clearLog($name), true())
};

declare function tig:product-version() as xs:string {
  j:productVersion()
};

declare function tig:database-version() as xs:string {
  string(db:get($tig:ADMIN, "server/info.xml")/tig:server-info/@database-version)
};

declare function tig:default-xquery-version() as xs:string {
  j:defaultXqueryVersion()
};

(: ----- the server's library modules (AdminSourcesFunctions) ----- :)

(:~ The namespace URIs of the server's library modules. :)
declare function tig:list-modules() as xs:string* {
  Q{java:com.drabenix.standin.AdminSourcesFunctions}moduleUris()
};

(:~ The functions of all the server's library modules. :)
declare function tig:list-functions() as element(functions) {
  tig:list-functions(())
};

(:~ The public functions of a library module (all modules if empty): functions, declaring each
 : module's prefix, with function @name @returns, description and arguments/argument @name @type. :)
declare function tig:list-functions($module as xs:string?) as element(functions) {
  let $modules :=
    for $u in tig:list-modules()[empty($module) or . = $module]
    return inspect:module(Q{java:com.drabenix.standin.AdminSourcesFunctions}moduleFile($u))
  return element functions {
    for $p in distinct-values($modules/@prefix)
    return namespace { $p } { ($modules[@prefix = $p]/@uri)[1] },
    for $f in $modules/function[not(annotation/@name = "private")]
    return <function name="{$f/@name}" returns="{$f/return/@type}{$f/return/@occurrence}">
      <description>{string($f/description)}</description>
      <arguments>{
        for $a in $f/argument return <argument name="{$a/@name}" type="{$a/@type}{$a/@occurrence}"/>
      }</arguments>
    </function>
  }
};
""".replace("%NS%", NAMESPACE);
}
