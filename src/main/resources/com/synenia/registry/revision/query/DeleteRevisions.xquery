__NSDECL__
declare namespace v = "http://namespaces.SyneNia.com/Schema/jaxr/versioning";
update for $x in collection("v.SyneNia")/__DOCTYPE__
where $x/cs:key = "__KEY__" and __WHERE__
do delete $x
