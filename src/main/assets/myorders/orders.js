// The order list shown by index.html: var orders = [{id, title, status, price, time}, ...].
// Empty as shipped; the app may rewrite this file in CM_ROOT/myorders/ with the orders it fetched.
var orders = [];
