__NSDECL__
declare namespace v = "http://namespaces.SyneNia.com/Schema/jaxr/versioning";
(: all versions: the revisions and the current documents under revision control :)
for $x in (collection("v.SyneNia")/__DOCTYPE__, collection("SyneNia")/__DOCTYPE__[@revision])
let $cp := string($x/@checkpoint)
where __WHERE__
return $x
